/*
 * Checks the personal tab for a guest and for a logged-in user, and that leaving it early neither
 * crashes nor toasts. The companion helpers are shared with ProfileTest and SettingTest:
 * personalTab opens the fifth tab, open builds whatever screen an activity last started after
 * checking its class, and started reads that intent's class and "url" extra. Each
 * nextStartedActivity call takes the intent off the queue, so every click is paired with exactly
 * one started or open call; otherwise a leftover intent would be read by the next check.
 */
package im.weshine.gamebox

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import im.weshine.gamebox.ui.activity.DownloadActivity
import im.weshine.gamebox.ui.activity.KKWebViewActivity
import im.weshine.gamebox.ui.activity.LoginActivity
import im.weshine.gamebox.ui.activity.MainActivity
import im.weshine.gamebox.ui.activity.MessageActivity
import im.weshine.gamebox.ui.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PersonalTest {
    @Before
    fun reset() = TestApp.reset()

    @After
    fun finish() = TestApp.finish()

    private fun menu(main: Activity): RecyclerView = main.findViewById(R.id.recyclerView)

    @Test
    fun guestSeesLoginPromptAndEntriesOpenTheirScreens() {
        val main = personalTab()
        assertTrue("Hello，点击登录" in TestApp.shownTexts(main))
        main.findViewById<View>(R.id.avatarImg).performClick()
        assertEquals(LoginActivity::class.java.name, started(main).first)
        main.findViewById<View>(R.id.nickNameTv).performClick()
        assertEquals(LoginActivity::class.java.name, started(main).first)

        // The grid is not yet filled when the tab first shows, so the test waits for its three
        // cells before reading them.
        TestApp.idleUntil("the menu grid") { menu(main).childCount == 3 }
        assertEquals(listOf("礼包中心", "活动中心", "游戏大厅"), TestApp.shownTexts(menu(main)))
        menu(main).getChildAt(0).performClick() // needs a login
        assertEquals(LoginActivity::class.java.name, started(main).first)
        menu(main).getChildAt(1).performClick()
        assertEquals(KKWebViewActivity::class.java.name to TestApp.baseUrl + "event.html", started(main))

        main.findViewById<View>(R.id.message).performClick()
        assertTrue("暂无消息" in TestApp.shownTexts(open(main, MessageActivity::class.java)))
        main.findViewById<View>(R.id.download).performClick()
        assertTrue("下载管理" in TestApp.shownTexts(open(main, DownloadActivity::class.java)))
        main.findViewById<View>(R.id.helpAndFeedback).performClick()
        assertEquals(KKWebViewActivity::class.java.name to "https://portal.example/tutorial", started(main))
        main.findViewById<View>(R.id.setting).performClick()
        assertEquals(SettingActivity::class.java.name, started(main).first)
    }

    @Test
    fun loggedInShowsServerProfileAndOpensLoginOnlyTargets() {
        val main = personalTab()
        // Logging in after the tab is already open means the profile must appear without reopening
        // the screen.
        TestApp.login("13912000004")
        TestApp.idleUntil("the profile") { TestApp.shownTexts(main).any { it.startsWith("玩家") } }
        assertTrue("这个人很懒，什么都没写" in TestApp.shownTexts(main))
        TestApp.idleUntil("the menu grid") { menu(main).childCount == 3 }
        menu(main).getChildAt(0).performClick()
        assertEquals(KKWebViewActivity::class.java.name to TestApp.baseUrl + "gift.html", started(main))
    }

    @Test
    fun leavingBeforeTheAnswersArriveShowsNothingAndDoesNotCrash() {
        TestApp.login("13912000005")
        val crashes = ArrayList<Throwable>()
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        // Uncaught exceptions on this thread go into crashes instead of ending the run; the old
        // handler is restored in finally so later tests behave normally.
        main.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            val screen = TestApp.build(MainActivity::class.java).setup()
            TestApp.tab(screen.get(), 4).performClick() // asks for the profile and the menu
            // The screen is destroyed while its profile and menu requests are still outstanding,
            // so any late callback meets a dead view.
            screen.pause().stop().destroy()
            // There is no condition to wait for, since nothing should appear: ten rounds of 100 ms
            // on the looper plus a short real sleep give late callbacks time to run.
            repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        } finally {
            main.uncaughtExceptionHandler = handler
        }
        assertEquals(emptyList<Throwable>(), crashes)
        assertNull(ShadowToast.getLatestToast())
    }

    companion object {
        /** Opens MainActivity on the personal (fifth) tab. */
        fun personalTab(): MainActivity {
            val main = TestApp.build(MainActivity::class.java).setup().get()
            TestApp.tab(main, 4).performClick()
            return main
        }

        /** Starts the screen [from] started last, which must be a [screen]. */
        fun <T : Activity> open(from: Activity, screen: Class<T>): T {
            val intent = shadowOf(from).nextStartedActivity
            // A null intent, when nothing was started, fails here with an exception rather than an
            // assertion message.
            assertEquals(screen.name, intent.component!!.className)
            return TestApp.build(screen, intent).setup().get()
        }

        /** What [activity] started last: its class and "url" extra. */
        fun started(activity: Activity): Pair<String, String?> =
            shadowOf(activity).nextStartedActivity.let { it.component!!.className to it.getStringExtra("url") }
    }
}
