package im.weshine.gamebox

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import im.weshine.gamebox.net.RetrofitClient
import im.weshine.gamebox.observer.LoginStatus
import im.weshine.gamebox.utils.SPUtils
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import stubserver.StubServer
import java.time.Duration

/** Points the app at the stand-in server (once per run) and waits on the paused main looper. */
object TestApp {
    /**
     * lazy starts the server once per run, on the first read, and points both URL properties at
     * it.
     */
    val baseUrl: String by lazy {
        StubServer.start().also {
            System.setProperty("kk.api.url", it)
            System.setProperty("kk.ping.url", it)
        }
    }

    /** Before each test: the server is up, its ping record empty, and the app's stored session gone. */
    fun reset() {
        // Read only for its side effect of starting the server.
        baseUrl
        StubServer.pings.clear()
        SPUtils.clearSP()
        // Clearing storage leaves the in-memory login flag from an earlier test, so it is reset
        // too.
        LoginStatus.hasLogin.value = false
        // FileProvider caches the roots it resolved once per process; each test has its own files dirs.
        ReflectionHelpers.setStaticField(FileProvider::class.java, "sCache", HashMap<String, Any>())
    }

    private val controllers = ArrayList<ActivityController<*>>()

    /** Builds [screen] as Robolectric does; [finish] destroys it after the test. */
    fun <T : Activity> build(screen: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(screen, intent).also { controllers.add(it) }

    /** After each test: its screens are destroyed, so none goes on observing or loading in the next. */
    fun finish() {
        // Screens are closed newest first, so a screen started from another goes before it.
        controllers.asReversed().forEach { it.close() }
        controllers.clear()
    }

    /** Logs a phone user in through the real API, then stores the session as LoginActivity does. */
    fun login(phone: String = "13800000000") = runBlocking {
        // Asking for a code makes the server record one for lastCode. `!!` fails if none was
        // recorded.
        RetrofitClient.api.getLoginCode(1, phone.toLong())
        val bean = RetrofitClient.api.login(StubServer.lastCode(phone)!!, "phone", arrayOf(phone)).data
        SPUtils.putValue("token", bean.token)
        SPUtils.putUid(bean.uid)
        LoginStatus.loginIn()
    }

    /** Runs the main looper, a frame at a time, until [done] holds; fails after [timeoutMs]. */
    fun idleUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        // Deadline in nanoseconds: the default 10_000 ms is 10^10 ns.
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!done()) {
            // done() is checked first, so a condition that already holds passes even past the
            // deadline.
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            // Each step runs 16 ms of looper time, one frame. The sleep lets background threads
            // make real progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        }
    }

    /** The texts of every TextView shown under [view], in layout order. */
    fun shownTexts(view: View): List<String> = when {
        // isShown is false if this view or any ancestor is hidden or detached, so a hidden subtree
        // contributes nothing.
        !view.isShown -> emptyList()
        // Blank texts are dropped.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun shownTexts(activity: Activity) = shownTexts(activity.window.decorView)

    /** The bottom bar's tab at [index] (0 home ... 4 personal) on MainActivity. */
    fun tab(main: Activity, index: Int): View =
        (main.findViewById<ViewGroup>(R.id.bottomBar).getChildAt(0) as ViewGroup).getChildAt(index)
}
