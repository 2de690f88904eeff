package im.weshine.gamebox

import android.content.Intent
import im.weshine.gamebox.ui.activity.MainActivity
import im.weshine.gamebox.ui.activity.SplashActivity
import im.weshine.gamebox.widget.bottom.BottomBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun reset() = TestApp.reset()

    @After
    fun finish() = TestApp.finish()

    @Test
    fun launcherIntentOpensMainWithTabsHomeAndPings() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = TestApp.build(SplashActivity::class.java, launch).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val controller = TestApp.build(MainActivity::class.java, next).setup()
        val main = controller.get()
        assertEquals(listOf("首页", "游戏厅", "小游戏", "推荐", "我的"),
            TestApp.shownTexts(main.findViewById<BottomBar>(R.id.bottomBar)))
        TestApp.idleUntil("the enter ping") { StubServer.pings.any { it.path == "/ma_app_show.gif" } }
        val enter = StubServer.pings.first { it.path == "/ma_app_show.gif" }
        // The first launch's show ping carries man=1.
        assertEquals("1", enter.params["man"])
        TestApp.idleUntil("the home page") { "星际远航" in TestApp.shownTexts(main) }

        controller.pause().stop().destroy()
        // Destroying MainActivity is what leads to the quit ping; the wait fails after idleUntil's
        // default 10 seconds if it never comes.
        TestApp.idleUntil("the exit ping") { StubServer.pings.any { it.path == "/ma_app_quit.gif" } }
    }

    @Test
    fun launcherTapOnARunningTaskOnlyFinishesSplash() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = TestApp.build(SplashActivity::class.java, launch)
        // Set on the built but not yet created activity, so it is already in place when setup runs
        // creation.
        shadowOf(controller.get()).setIsTaskRoot(false)
        val splash = controller.setup().get()
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun recreatedMainGoesBackThroughSplashAndPingsEnterWithZero() {
        val controller = TestApp.build(MainActivity::class.java).setup()
        TestApp.idleUntil("the first enter ping") { StubServer.pings.any { it.path == "/ma_app_show.gif" } }
        // recreate destroys and rebuilds MainActivity, as on a configuration change.
        val main = controller.recreate().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, next.component!!.className)
        // Both flags must be present, so the restart replaces the old task instead of stacking a
        // splash on top of it.
        val newTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(newTask, next.flags and newTask)
        assertTrue(main.isFinishing)
        TestApp.idleUntil("the enter ping with 0") {
            StubServer.pings.any { it.path == "/ma_app_show.gif" && it.params["man"] == "0" }
        }
    }
}
