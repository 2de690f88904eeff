/*
 * Requests the user's profile through ProfileViewModel and refills the text rows and the round
 * avatar each time dataBean emits. Tapping the nickname row opens NickNameActivity with the name
 * currently shown. Tapping the avatar opens AvatarActivity. Each screen is started with its own
 * request code, and onActivityResult uses that code to decide what to update. It acts only when
 * the result is RESULT_OK.
 */
package im.weshine.gamebox.ui.activity

import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import im.weshine.gamebox.R
import im.weshine.gamebox.ui.viewmodel.ProfileViewModel
import im.weshine.gamebox.utils.circle
import im.weshine.kkbase.base.BaseActivity
import im.weshine.kkbase.util.toast
import kotlinx.android.synthetic.main.activity_profile.*

/**
 *@desc 个人信息页
 */

class ProfileActivity : BaseActivity(), View.OnClickListener {

    // This code and CODE_AVATAR must differ, or onActivityResult would handle a nickname result as
    // an avatar change.
    private var CODE_NICK: Int = 0
    private val CODE_AVATAR = 1
    private val viewModel by lazy { ViewModelProviders.of(this).get(ProfileViewModel::class.java) }

    override fun initData() {
        viewModel.getProfile {
            toast(it)
        }
        viewModel.dataBean.observe(this, Observer {
            nickTv.text = it.nickname
            // Only 1 shows 男; every other value, including 0 or unset, shows 女.
            genderTv.text = if (it.gender == 1) "男" else "女"
            // The parts are joined with no separator, so the country, province and city run
            // together in one string.
            locaitonTv.text = "" + it.country + it.province + it.city
            signTv.text = it.introduce
            birthdayTv.text = "" + it.birthday
            circle(it.avatar, avatarImg)
        })
    }

    override fun initView() {
        nickLayout.setOnClickListener(this)
        avatarImg.setOnClickListener(this)
        genderLayout.setOnClickListener(this)
        signLayout.setOnClickListener(this)
        locationLayout.setOnClickListener(this)
        birthdayLayout.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.nickLayout -> {
                val intent = Intent(mInstance, NickNameActivity::class.java)
                intent.putExtra("nick", nickTv.text.toString())
                startActivityForResult(intent, CODE_NICK)
            }

            R.id.avatarImg -> {
                startActivityForResult(Intent(mInstance, AvatarActivity::class.java), CODE_AVATAR)
            }

        }
    }

    override fun getLayoutId() = R.layout.activity_profile

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == CODE_AVATAR) {
                changeAvatar()
            } else if (requestCode == CODE_NICK) {
                // NickNameActivity puts the saved name under the "nick" key before it finishes
                // with RESULT_OK.
                nickTv.text = data!!.getStringExtra("nick")
            }
        }
    }

    private fun changeAvatar() {

    }
}
