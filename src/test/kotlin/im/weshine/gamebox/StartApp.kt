package im.weshine.gamebox

import android.app.Activity
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import im.weshine.gamebox.widget.bottom.BottomBar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start command (README): Robolectric plays the phone's launcher. It starts the stand-in server,
 * sends the manifest's launcher intent, follows SplashActivity to MainActivity and prints what the
 * screen shows. Not part of `mvn test` (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp") // a tall phone, so that every home section is on screen
class StartApp {
    @Test
    fun start() {
        // Reading baseUrl starts the server and sets the URL properties before any screen is
        // built.
        println("[start] stand-in server at ${TestApp.baseUrl}")
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Screens here are built with Robolectric directly, not TestApp.build, so nothing closes
        // them afterwards.
        val splash = Robolectric.buildActivity(activityClass(launch), launch).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        println("[start] ${launch.component!!.shortClassName} started ${next.component!!.shortClassName}")
        val main = Robolectric.buildActivity(activityClass(next), next).setup().get()
        // "没有更多了" means the home list has loaded to its end.
        TestApp.idleUntil("the home page") { "没有更多了" in TestApp.shownTexts(main) }
        val bar = main.findViewById<BottomBar>(R.id.bottomBar)
        println("[start] bottom bar: " + TestApp.shownTexts(bar).joinToString(" | "))
        println("[start] screen:")
        TestApp.shownTexts(main).forEach { println("  $it") }
    }

    /**
     * The cast is unchecked: a component that is not an Activity fails only when it is built.
     */
    @Suppress("UNCHECKED_CAST")
    private fun activityClass(intent: Intent) = Class.forName(intent.component!!.className) as Class<Activity>
}
