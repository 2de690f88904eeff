/*
 * Tests LoginActivity's three ways of logging in against StubServer: phone number and code, QQ,
 * and WeChat through WXEntryActivity. Small extensions type into and tap the activity's views.
 * requestCode reads the code the server issued for a phone number, and assertLoggedIn checks that
 * the activity finished with RESULT_OK, that both login stores agree, and that the stored token
 * works against the profile endpoint. The personal-tab test reuses PersonalTest's companion
 * helpers to reach the login screen.
 */
package im.weshine.gamebox

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import im.weshine.gamebox.PersonalTest.Companion.open
import im.weshine.gamebox.PersonalTest.Companion.personalTab
import im.weshine.gamebox.PersonalTest.Companion.started
import im.weshine.gamebox.net.RetrofitClient
import im.weshine.gamebox.observer.LoginStatus
import im.weshine.gamebox.ui.activity.KKWebViewActivity
import im.weshine.gamebox.ui.activity.LoginActivity
import im.weshine.gamebox.utils.SPUtils
import im.weshine.gamebox.wxapi.WXEntryActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun reset() = TestApp.reset()

    @After
    fun finish() = TestApp.finish()

    /**
     * Launches LoginActivity on its own rather than from the personal tab.
     */
    private fun login() = TestApp.build(LoginActivity::class.java).setup().get()

    private fun LoginActivity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Types the phone, taps next (which requests a code) and waits for the server to send it. */
    private fun LoginActivity.requestCode(phone: String): String {
        type(R.id.userEdt, phone)
        tap(R.id.stepImg)
        // The code is read from the server's side, so no message is needed.
        TestApp.idleUntil("the code") { StubServer.lastCode(phone) != null }
        return StubServer.lastCode(phone)!!
    }

    private fun assertLoggedIn(login: Activity) {
        // isFinishing turns true once the activity finishes after the asynchronous login answer.
        TestApp.idleUntil("the login") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(SPUtils.hasLogin() && LoginStatus.hasLogin.value == true)
        assertNotEquals("", SPUtils.getUid())
        assertTrue(runBlocking { RetrofitClient.api.getProfile() }.isOk()) // the stored token is the server's
    }

    @Test
    fun phoneCodeLogsInFromThePersonalTabAndLinksOpen() {
        val main = personalTab()
        // While logged out, the avatar tap leads to LoginActivity, which is reached through
        // PersonalTest's open.
        main.findViewById<View>(R.id.avatarImg).performClick()
        val login = open(main, LoginActivity::class.java)
        login.tap(R.id.protocolTv)
        // Each of the two policy links opens KKWebViewActivity with its own url.
        assertEquals(KKWebViewActivity::class.java.name to "https://app.example/userAgreement", started(login))
        login.tap(R.id.privacyTv)
        assertEquals(KKWebViewActivity::class.java.name to "https://app.example/privacy", started(login))

        // The same step button that requested the code now submits it.
        login.type(R.id.codeEdt, login.requestCode("13912000001"))
        login.tap(R.id.stepImg)
        assertLoggedIn(login)
        // The personal tab follows the login state: a shown text with the player prefix shows that
        // the profile has loaded.
        TestApp.idleUntil("the profile on the personal tab") { TestApp.shownTexts(main).any { it.startsWith("玩家") } }
    }

    @Test
    fun codeStepRules() {
        // Frames only as the clock moves (unpaused, Robolectric runs an animation to its end at once).
        ShadowChoreographer.setPaused(true)
        val login = login()
        // The phone field takes only the digits of what a keyboard types into it.
        val userEdt = login.findViewById<EditText>(R.id.userEdt)
        "139-1200-0002".forEach { userEdt.text.append(it) }
        // Separators are dropped as the characters are typed, leaving eleven digits.
        assertEquals("13912000002", userEdt.text.toString())
        val code = login.requestCode("13912000002")
        val codeTv = login.findViewById<TextView>(R.id.codeTv)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(1)) // its first frame, if it had none yet
        // At 31 s in all, the countdown is still running: the button is disabled and shows 1 to 30
        // with an "s" suffix.
        looper.idleFor(Duration.ofSeconds(30))
        assertFalse(codeTv.isEnabled)
        assertTrue(codeTv.text.removeSuffix("s").toString().toInt() in 1..30)
        // Another 31 s, 62 s in all, passes the end: the button is enabled and shows its request
        // label again.
        looper.idleFor(Duration.ofSeconds(31))
        assertTrue(codeTv.isEnabled)
        assertEquals(login.getString(R.string.request_code), codeTv.text)

        // Submitting with an empty code is refused on the device with a toast.
        login.tap(R.id.stepImg)
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast())
        // Picks a code sure to differ from the issued one: 4321 if it was 1234, else 1234.
        login.type(R.id.codeEdt, if (code == "1234") "4321" else "1234")
        login.tap(R.id.stepImg)
        TestApp.idleUntil("the server's answer") { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        // A wrong code neither finishes the screen nor stores a login.
        assertFalse(login.isFinishing || SPUtils.hasLogin())
    }

    @Test
    fun qqAndWeChatEndInTheSameLogin() {
        val qq = login()
        // Tapping QQ is enough here for assertLoggedIn to pass.
        qq.tap(R.id.qqLoginTv)
        assertLoggedIn(qq)

        // The reset between the two logins stops the WeChat path from passing on the QQ session.
        TestApp.reset()
        val weChat = login()
        weChat.tap(R.id.weChatLoginTv)
        // WeChat answers the auth request as its SDK sends messages to an app's WXEntryActivity.
        val resp = SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-auth-code"; state = "wechat_kk" }
        val app = RuntimeEnvironment.getApplication()
        // send starts an activity intent, which Robolectric records rather than launches.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendresp"
            bundle = Bundle().also { resp.toBundle(it); it.putString("wx_token_key", "com.tencent.mm.openapi.token") }
        })
        // WXEntryActivity is built from that recorded intent, so it receives the response the way
        // the SDK delivers it.
        val entry = TestApp.build(WXEntryActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // It finishes itself after handling the response, and the login screen then finishes
        // logged in.
        assertTrue(entry.isFinishing)
        assertLoggedIn(weChat)
    }
}
