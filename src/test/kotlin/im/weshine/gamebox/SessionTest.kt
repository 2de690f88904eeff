package im.weshine.gamebox

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.github.jdsjlzx.recyclerview.LRecyclerView
import im.weshine.gamebox.observer.LoginStatus
import im.weshine.gamebox.ui.activity.MainActivity
import im.weshine.gamebox.ui.fragment.FlashFragment
import im.weshine.gamebox.ui.fragment.HomeFragment
import im.weshine.gamebox.ui.fragment.PersonalFragment
import im.weshine.gamebox.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Before
    fun reset() = TestApp.reset()

    @After
    fun finish() = TestApp.finish()

    @Test
    fun anExpiredAnswerLogsOutAndTheTabsShowIt() {
        TestApp.login("13900000013")
        SPUtils.showedPermission()
        val main = TestApp.build(MainActivity::class.java).setup().get()
        TestApp.tab(main, 4).performClick()
        // The shown name is the fixed prefix followed by the stored uid, which ties the profile to
        // this login.
        TestApp.idleUntil("the profile") { "玩家${SPUtils.getUid()}" in TestApp.shownTexts(main) }
        TestApp.tab(main, 1).performClick()
        TestApp.tab(main, 0).performClick()
        TestApp.idleUntil("the home page") { "星际远航" in TestApp.shownTexts(main) }

        StubServer.expireSessions()
        val home = main.supportFragmentManager.fragments.first { it is HomeFragment }
        home.requireView().findViewById<LRecyclerView>(R.id.recyclerView).refresh() // pull to refresh
        // Waits on the observable flag, since the logout happens in a callback after the refresh's
        // answer.
        TestApp.idleUntil("the logout") { LoginStatus.hasLogin.value == false }
        assertFalse(SPUtils.hasLogin())
        assertEquals("", SPUtils.getString("token", ""))

        val flash = main.supportFragmentManager.fragments.first { it is FlashFragment }
        assertEquals(View.VISIBLE, flash.requireView().findViewById<View>(R.id.loginLayout).visibility)
        TestApp.tab(main, 4).performClick()
        val shown = TestApp.shownTexts(main)
        assertTrue(shown.toString(), shown.containsAll(listOf("Hello，点击登录", "登录后可以体验全部内容")))
        val personal = main.supportFragmentManager.fragments.first { it is PersonalFragment }
        // Logged out, the personal menu list is hidden rather than left empty.
        assertEquals(View.GONE, personal.requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility)
    }
}
