/*
 * Drives the mini-game tab of MainActivity and checks the pings and the history record the app
 * sends when a game is tapped, played and closed. Each test opens the tab, taps a row by its text,
 * then polls the main looper with TestApp.idleUntil until StubServer or the API shows the expected
 * result. playAndClose builds the game screen from the intent the tap started, runs the looper for
 * a set time and destroys the screen; the play-time ping comes after that.
 */
package im.weshine.gamebox

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.cmcm.cmgame.GameActivity
import com.cmcm.cmgame.GameView
import im.weshine.gamebox.net.RetrofitClient
import im.weshine.gamebox.ui.activity.MainActivity
import im.weshine.gamebox.ui.fragment.MiniGameFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration

/** The mini-game tab. */
@RunWith(RobolectricTestRunner::class)
class MiniGameTest {
    @Before
    fun reset() = TestApp.reset()

    @After
    fun finish() = TestApp.finish()

    private fun miniTab(): GameView {
        val main = TestApp.build(MainActivity::class.java).setup().get()
        TestApp.tab(main, 2).performClick()
        // single() fails the test if the fragment manager holds no MiniGameFragment or more than
        // one.
        return main.supportFragmentManager.fragments.filterIsInstance<MiniGameFragment>().single()
            .requireView().findViewById(R.id.gameView)
    }

    /**
     * The cast assumes every child checked before the match is a TextView; first throws if no row
     * carries that name.
     */
    private fun GameView.tap(name: String) =
        (0 until childCount).map { getChildAt(it) }.first { (it as TextView).text == name }.performClick()

    /**
     * Returns null until a ping with that path has arrived, so it also serves as the wait
     * condition; only these three keys are kept for the assertions.
     */
    private fun ping(path: String) =
        StubServer.pings.firstOrNull { it.path == path }?.params?.filterKeys { it == "gameid" || it == "gamename" || it == "time" }

    /** The game screen the tap opened, played for [seconds] and closed. */
    private fun playAndClose(seconds: Long) {
        val game = TestApp.build(GameActivity::class.java,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        // idleFor moves the looper's clock forward by the whole span, which is why playing for 30
        // seconds is expected to come back as "30".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        game.pause().stop().destroy()
    }

    @Test
    fun miniTabListsGamesRecordsAPlayAndSendsItsTime() {
        TestApp.login()
        val list = miniTab()
        assertEquals(listOf("2048", "贪吃蛇", "俄罗斯方块", "五子棋"), TestApp.shownTexts(list))
        list.tap("贪吃蛇")
        TestApp.idleUntil("the click ping") { ping("/gm_miniitem_view.gif") != null }
        assertEquals(mapOf("gameid" to "mini_snake", "gamename" to "贪吃蛇"), ping("/gm_miniitem_view.gif"))
        TestApp.idleUntil("the game record") {
            runBlocking { RetrofitClient.api.historyList() }.data.any { it.game_id == "mini_snake" }
        }
        playAndClose(30)
        TestApp.idleUntil("the play-time ping") { ping("/gm_miniitem_time.gif") != null }
        assertEquals(mapOf("gameid" to "mini_snake", "time" to "30"), ping("/gm_miniitem_time.gif"))
    }

    @Test
    fun loggedOutTapIsPingedButNotRecorded() {
        val list = miniTab()
        list.tap("2048")
        TestApp.idleUntil("the click ping") { ping("/gm_miniitem_view.gif") != null }
        // A record sent logged out would come back as "请先登录" in a toast; the play-time ping,
        // sent after it, bounds the wait.
        playAndClose(5)
        TestApp.idleUntil("the play-time ping") { ping("/gm_miniitem_time.gif") != null }
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
