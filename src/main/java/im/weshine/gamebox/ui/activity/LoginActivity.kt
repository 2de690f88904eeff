/*
 * Runs a login screen with two steps: the user enters a phone number, then a verification code. QQ
 * and WeChat logins are also offered, and every path ends in viewModel.login. A success is seen
 * only by the loginBean observer set in requestData, which saves the token and uid, marks the
 * session logged in and returns RESULT_OK. The step field, set only by showPhone, decides what the
 * step button and the back actions do. Keyboard show and hide events slide and scale the layout
 * with animators that initAnim must build first.
 */
package im.weshine.gamebox.ui.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.RelativeLayout

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import im.weshine.gamebox.KkApplication
import im.weshine.gamebox.R
import im.weshine.gamebox.observer.LoginStatus
import im.weshine.gamebox.ui.viewmodel.LoginViewModel
import im.weshine.gamebox.umeng.MobEvent
import im.weshine.gamebox.utils.SPUtils
import im.weshine.gamebox.utils.SoftKeyBoardListener
import im.weshine.gamebox.wxapi.WxCodeUtils
import im.weshine.kkbase.base.BaseActivity
import im.weshine.kkbase.constant.Constants
import im.weshine.kkbase.util.LogUtils
import im.weshine.kkbase.util.longToast
import im.weshine.kkbase.util.toast

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONObject

class LoginActivity : BaseActivity(), View.OnClickListener {

    /**
     * These scale userTv and are started together with animUp or animDown when the keyboard is
     * shown or hidden.
     */
    private var animSetUp: AnimatorSet = AnimatorSet()
    private var animSetDown: AnimatorSet = AnimatorSet()
    /**
     * Assigned in initAnim, so a keyboard callback that ran before initAnim would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var animUp: ObjectAnimator
    private lateinit var animDown: ObjectAnimator
    /**
     * 0 means phone entry and 1 means code entry.
     */
    private var step = 0
    // Countdown for resending the verification code
    private val anim by lazy { ValueAnimator.ofInt(59, 0) }
    private val viewModel by lazy { ViewModelProviders.of(this).get(LoginViewModel::class.java) }

    /**
     * initAnim runs before the keyboard listener is registered, so keyboard callbacks always find
     * the lateinit animators assigned.
     */
    override fun initData() {
        initAnim()
        initSoftKeyBoard()
    }

    override fun initView() {
        // It stays disabled until a watcher below sees enough characters.
        stepImg.isEnabled = false
        stepImg.setOnClickListener(this)
        clearImg.setOnClickListener(this)
        codeTv.setOnClickListener(this)
        qqLoginTv.setOnClickListener(this)
        weChatLoginTv.setOnClickListener(this)
        protocolTv.setOnClickListener(this)
        privacyTv.setOnClickListener(this)
        backImg.setOnClickListener(this)
        // Eleven characters enable the step button, so a number of 10 digits leaves it disabled.
        userEdt.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                stepImg.isEnabled = s.toString().length >= 11
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // count is the number of characters just inserted, so any insertion shows the clear
            // button and any deletion (count 0) hides it, whatever length is left.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (count > 0) {
                    clearImg.visibility = View.VISIBLE
                }
                if (count == 0) {
                    clearImg.visibility = View.GONE
                }
            }
        })

        // This watcher writes the same stepImg flag as the phone watcher, so in step 1 the button
        // needs at least 4 code characters.
        codeEdt.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                stepImg.isEnabled = s.toString().length >= 4
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    override fun requestData() {
        // Runs only when the view model posts a login result. Error messages come through the
        // callback passed in login instead.
        viewModel.loginBean.observe(this, Observer {
            MobEvent.login(mInstance)
            // The credentials are stored before the login status changes and before the result is
            // handed back to the caller.
            SPUtils.putValue("token", it.token)
            SPUtils.putUid(it.uid)
            LoginStatus.loginIn()
            setResult(Activity.RESULT_OK)
            finish()
        })
    }


    override fun onClick(v: View) {
        // Read on every click, though only the step and code branches use it.
        val phone = userEdt.text.toString()
        when (v.id) {
            R.id.weChatLoginTv->{
                launchWeChat()
            }
            R.id.qqLoginTv->{
                launchQQ()
            }
            R.id.stepImg->{
                doStep(phone)
            }
            R.id.clearImg -> {
                userEdt.setText("")
                clearImg.visibility = View.GONE
            }
            R.id.backImg -> {
                // Behaves the same as onBackPressed.
                if (step == 0) {
                    finish()
                }else {
                    showPhone(true)
                }
            }
            R.id.codeTv -> {
                getCode(phone)
            }
            R.id.protocolTv -> {
                val intent = Intent(this, KKWebViewActivity::class.java)
                intent.putExtra("url", "https://app.example/userAgreement")
                startActivity(intent)
            }
            R.id.privacyTv -> {
                val intent = Intent(this, KKWebViewActivity::class.java)
                intent.putExtra("url", "https://app.example/privacy")
                startActivity(intent)
            }
            else -> {

            }
        }
    }

    /**
     * In step 0 it switches to the code view, shows the number, requests a code and clears any old
     * code. In step 1 an empty code is refused with a toast.
     */
    private fun doStep(phone : String) {
        if (this.step == 0) {
            showPhone(false)
            phoneTv.text = phone
            getCode(phone)
            codeEdt.setText("")
            codeEdt.requestFocus()
        }else {
            val codeEdit = codeEdt.text.toString()
            if (codeEdit == "") {
                toast("验证码不能为空")
                return
            }
            // The code goes in the uid slot and the phone number in the vararg.
            login(TYPE_PHONE, codeEdit, phone)
        }
    }

    /**
     * true returns to phone entry and false moves to code entry. INVISIBLE views keep their space
     * in the layout, while GONE views give it up.
     */
    private fun showPhone(boolean: Boolean) {
        if (boolean) {
            // Enabled directly because the phone number that got past step 0 is still in userEdt.
            stepImg.isEnabled = true
            this.step = 0
            userTv.visibility = View.VISIBLE
            phone_layout.visibility = View.VISIBLE
            otherLoginLayout.visibility = View.VISIBLE
            codeLayout.visibility = View.GONE
        } else {
            this.step = 1
            stepImg.isEnabled = false
            userTv.visibility = View.INVISIBLE
            phone_layout.visibility = View.INVISIBLE
            otherLoginLayout.visibility = View.GONE
            codeLayout.visibility = View.VISIBLE
        }
    }

    private fun launchQQ() {
        // If createInstance returns null, nothing happens and no message is shown.
        val mTencent = Tencent.createInstance(Constants.LOGIN_QQ, applicationContext)
        if (mTencent != null) {
            if (mTencent.isSupportSSOLogin(this)) {
                // A still-valid session is logged out first, so login always starts a new
                // authorization.
                if (mTencent.isSessionValid) {
                    mTencent.logout(this)
                }
                mTencent.login(this, "all", qqListener)
            }else {
                toast("请先安装手机qq")
            }
        }
    }

    /**
     * The same listener handles the SDK login call and the results forwarded from
     * onActivityResult.
     */
    private val qqListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            if (response == null) {
                return
            }
            // The response is cast to JSONObject. An empty object counts as a failure, and
            // otherwise access_token is sent as the uid argument.
            val json:JSONObject = response as JSONObject
            if (json.length() == 0) {
                toast("登录失败")
                return
            }
            val qqId = json.optString("access_token")
            login(TYPE_QQ, qqId)
        }

        override fun onCancel() {
            toast("QQ登录取消")
        }

        override fun onError(error: UiError) {
            toast("QQ登录失败 " + error)
        }
    }

    private fun launchWeChat() {
        // The isWeChatLogin flag lets only codes marked as login codes start a login. The flag is
        // cleared afterwards so the same code is not used twice.
        WxCodeUtils.code.observe(this, Observer<String> { t ->
            if(WxCodeUtils.isWeChatLogin) {
                login(TYPE_WECHAT,t)
                WxCodeUtils.isWeChatLogin = false
            }
        })

        // The request goes through the app-wide API, and the code comes back later through
        // WxCodeUtils.code.
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_kk"

        KkApplication.getApi().sendReq(req)
    }

    /**
     * The phone vararg is packed into an array. QQ and WeChat pass nothing, so they send an empty
     * array.
     */
    private fun login(type:String, uid : String, vararg phone: String) {
        viewModel.login(type, uid, arrayOf(*phone)) {
            longToast(it)
        }
    }

    private fun getCode(phone : String) {
        // A running countdown is cancelled and its listeners dropped before a new listener is
        // added below.
        if (anim.isRunning)
        {
            anim.cancel()
            anim.removeAllUpdateListeners()
        }
        // The request is sent at once, and any message from the view model is shown as a toast.
        viewModel.getLoginCode(phone.toLong()){
            toast(it)
        }

        // The countdown counts 59 down to 0 over 60000 ms at an even pace, one step per second, so
        // after 30 s the button shows "29s". At 0 the button is enabled again and shows
        // request_code.
        anim.interpolator = LinearInterpolator()
        anim.setDuration(60000)
            .addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    // For example, value 29 shows "29s".
                    codeTv.isEnabled = false
                    codeTv.text = animation.animatedValue.toString() + "s"
                    if (animation.animatedValue.toString().toInt() <= 0) {
                        codeTv.isEnabled = true
                        codeTv.text = getString(R.string.request_code)
                    }
                }
            })
        anim.start()
    }

    override fun onBackPressed() {
        // In step 1, back returns to phone entry instead of closing the screen.
        if (step == 0) {
           super.onBackPressed()
        }else {
            showPhone(true)
        }

    }

    private fun initSoftKeyBoard() {
        // Showing the keyboard raises the layout and shrinks userTv, and hiding it lowers the
        // layout and restores userTv.
        SoftKeyBoardListener.setListener(this,
            object : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
                override fun keyBoardShow(height: Int) {
                    LogUtils.e("show")
                    upLayout()
                }

                override fun keyBoardHide(height: Int) {
                    LogUtils.e("hide")
                    downLayout()
                }


            })

    }

    private fun initAnim() {
        // Each animator has a single target value, so it moves the layout to -70 or back to 0 from
        // wherever it is. It does not shift by that amount.
        animUp = ObjectAnimator.ofFloat(layout, "translationY", -70f).setDuration(200)
        animDown = ObjectAnimator.ofFloat(layout, "translationY", 0f).setDuration(200)
        // userTv scales to 0.8 around its pivot, and the restore animators return it to 1.0.
        val animShrinkX = ObjectAnimator.ofFloat(userTv, "scaleX", 0.8f)
        val animShrinkY = ObjectAnimator.ofFloat(userTv, "scaleY", 0.8f)
        val animRestoreX = ObjectAnimator.ofFloat(userTv, "scaleX", 1.0f)
        val animRestoreY = ObjectAnimator.ofFloat(userTv, "scaleY", 1.0f)

        animSetUp.play(animShrinkX).with(animShrinkY)
        // The set's duration overrides the duration of each child animator.
        animSetUp.duration = 200

        animSetDown.play(animRestoreX).with(animRestoreY)
        animSetDown.duration = 200
    }

    private fun upLayout() {
        animUp.start()
        animSetUp.start()
        // The params are copied and the bottom margin is set. verifyLayout gets 24 here and 60 in
        // downLayout.
        val l = RelativeLayout.LayoutParams(userTv.layoutParams as RelativeLayout.LayoutParams)
        l.setMargins(0, 0, 0, 24)
        userTv.layoutParams = l


        var params = RelativeLayout.LayoutParams(verifyLayout.layoutParams as RelativeLayout.LayoutParams)
        params.setMargins(0, 0, 0, 24)
        verifyLayout.layoutParams = params
    }

    private fun downLayout() {
        animDown.start()
        animSetDown.start()
        // setTextSize with a float uses sp. upLayout leaves the size unchanged.
        userTv.textSize = 19F
        val l = RelativeLayout.LayoutParams(userTv.layoutParams as RelativeLayout.LayoutParams)
        l.setMargins(0, 0, 0, 24)
        userTv.layoutParams = l


        var params = RelativeLayout.LayoutParams(verifyLayout.layoutParams as RelativeLayout.LayoutParams)
        params.setMargins(0, 0, 0, 60)
        verifyLayout.layoutParams = params

    }

    // Forwards QQ login results to the SDK listener
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only these two request codes reach the QQ listener, and every result still goes to
        // super.
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (null != anim) {
            anim.removeAllListeners()
            // end() moves the countdown to its final value and stops it.
            anim.end()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    companion object {
        /**
         * These strings are the type argument passed to viewModel.login.
         */
        private const val TYPE_PHONE = "phone"
        private const val TYPE_QQ = "qq"
        private const val TYPE_WECHAT = "wechat"
    }
}
