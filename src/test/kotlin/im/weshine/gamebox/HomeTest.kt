/*
 * Drives MainActivity's home tab as a user would, against StubServer on the port in
 * TestApp.baseUrl. GameTaps flattens a view tree, taps the nearest clickable ancestor of a shown
 * text, reads the next started activity as a compact "Class key=value" string, and performs a
 * pull-to-refresh gesture. The HomeTest methods combine these helpers, and every wait for
 * asynchronous work goes through TestApp.idleUntil. Several tests put a silent socket or an HTTP
 * 500 server on the same port, and each one starts StubServer again in a finally block.
 */
package im.weshine.gamebox

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.github.jdsjlzx.recyclerview.LRecyclerView
import com.sun.net.httpserver.HttpServer
import im.weshine.gamebox.net.RetrofitClient
import im.weshine.gamebox.observer.LoginStatus
import im.weshine.gamebox.ui.activity.MainActivity
import im.weshine.gamebox.ui.adapter.HomeAdapter
import im.weshine.gamebox.ui.adapter.HomeMustAdapter
import im.weshine.gamebox.ui.fragment.HomeFragment
import im.weshine.gamebox.ui.fragment.MiniGameFragment
import im.weshine.gamebox.ui.viewmodel.HomeViewModel
import im.weshine.gamebox.utils.SPUtils
import im.weshine.gamebox.widget.bottom.BottomBar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread

/** What the user does on game lists (home and album list). */
internal object GameTaps {
    /**
     * Returns every view under v, with v first, in depth-first order. Hidden views are included,
     * so callers filter on isShown.
     */
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Taps the first shown [text] where the user would: its nearest clickable view. */
    fun tap(root: View, text: String) {
        // first throws if no shown TextView has exactly this text, which fails the test at the
        // tap.
        var v = views(root).first { it.isShown && it is TextView && it.text == text }
        // Climbs through the parents until it reaches a view with a click listener. If no ancestor
        // has one, the cast of a non-View parent fails.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /** The next screen started: its class and extras. */
    fun started(): String {
        val app = RuntimeEnvironment.getApplication()
        // Some taps start a screen only after asynchronous work, hence the wait. peek leaves the
        // intent queued for the read below.
        TestApp.idleUntil("a screen to start") { shadowOf(app).peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent, so each call of started() consumes exactly one
        // launch.
        val i = shadowOf(app).nextStartedActivity
        // Example: an intent for a GameListActivity with extras title and id reads
        // "GameListActivity id=… title=…". The keys are sorted, so the order in which extras were
        // added never matters.
        return i.component!!.shortClassName.substringAfterLast('.') +
            i.extras?.keySet().orEmpty().sorted().joinToString("") { " $it=${i.extras!!.get(it)}" }
    }

    /** Pulls the list down from its top by 400 px and lets go. */
    fun pull(rv: RecyclerView) {
        // The gesture has to begin at the list's top. The wait checks that the first child is
        // adapter position 0.
        rv.scrollToPosition(0)
        TestApp.idleUntil("the list's top") { rv.getChildAdapterPosition(rv.getChildAt(0)) == 0 }
        val t = SystemClock.uptimeMillis()
        // All events share the down time t and sit at the horizontal middle of the list, with meta
        // state 0.
        fun touch(action: Int, y: Float) = rv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, rv.width / 2f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 10f)
        // Ten moves of 40 px take y from 10 to 410, giving the 400 px pull.
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, 10f + i * 40)
        touch(MotionEvent.ACTION_UP, 410f)
    }
}

/** The home tab, on a screen tall enough to lay out every section, and launching games from it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class HomeTest {
    @Before
    fun reset() = TestApp.reset()

    @After
    fun finish() = TestApp.finish()

    /**
     * Marks the permission prompt as shown before setup runs, so no consent dialog covers the home
     * tab. The controller is returned so each test chooses its own lifecycle steps.
     */
    private fun main() = TestApp.build(MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).also { SPUtils.showedPermission() }

    /** The icon counts of the shown played-games rows. */
    private fun playing(v: View) = GameTaps.views(v).filter { it.isShown && it is RecyclerView && it.adapter is HomeAdapter }
        .map { (it as RecyclerView).adapter!!.itemCount }

    @Test
    fun placeholdersThenErrorPageWhoseRetryShowsEverySectionInOrder() {
        // The test takes over the app's own port, read from baseUrl, so the app needs no other
        // address.
        val port = URI(TestApp.baseUrl).port
        StubServer.stop()
        // Something on the app's port that never answers: the first load stays pending.
        val silent = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        val held = ArrayList<Socket>()
        // accept throws once the server socket is closed. runCatching absorbs that, and the thread
        // ends.
        val accepting = thread { runCatching { while (true) held.add(silent.accept()) } }
        try {
            val rv = main().setup().get().findViewById<LRecyclerView>(R.id.recyclerView)
            // The list's grandparent holds both the placeholder views and the error texts checked
            // below.
            val page = rv.parent.parent as View
            assertFalse(rv.isShown)
            // While the first load is pending, the list is hidden and a shown view with this flat
            // background color is on the page.
            assertTrue(GameTaps.views(page).any { it.isShown && (it.background as? ColorDrawable)?.color == Color.parseColor("#DDDDDD") })

            silent.close()
            // Joining comes before going through held, so the accept thread cannot add to the list
            // while its sockets are being closed. Closing them turns the pending request into a
            // failure.
            accepting.join()
            held.forEach { it.close() }
            // Exact equality: only the error title and the retry text may be shown on the page.
            TestApp.idleUntil("the error page") { TestApp.shownTexts(page) == listOf("加载失败", "重试") }
            // StubServer is back on the same port before retry, so the reload reaches it.
            StubServer.start(port)
            GameTaps.tap(page, "重试")
            // The end-of-list footer text shows that every section has loaded.
            TestApp.idleUntil("the home page") { rv.isShown && "没有更多了" in TestApp.shownTexts(rv) }
            // Children are taken from index 1, so rows[0] is the banner row.
            val rows = (1 until rv.childCount).map { rv.getChildAt(it) }
            assertTrue(rows[0].findViewById<View>(R.id.bannerImg).isShown)
            assertEquals(listOf(
                listOf(),
                listOf("休闲", "动作", "益智", "棋牌"),
                listOf("更多", "星际远航", "疯狂弹球", "2048", "合成大作战"),
                listOf("更多", "贪吃蛇", "860人在玩", "俄罗斯方块", "2315人在玩", "新游抢先玩", "0人在玩"),
                listOf("必玩精选"),
                listOf("更多", "星际远航", "消灭星星", "合成大作战", "水果连连看", "找出相同的水果连线", "益智", "消除", "开玩",
                    "俄罗斯方块", "消除整行方块", "益智", "经典", "开玩"),
                listOf("没有更多了")), rows.map { TestApp.shownTexts(it) })
            // No played-games row is shown in this run.
            assertEquals(emptyList<Int>(), playing(rv))
        } finally {
            // Closing an already closed ServerSocket does nothing. This finally brings StubServer
            // back even when an assertion fails.
            silent.close()
            StubServer.start(port)
        }
    }

    @Test
    fun everyFailureEndsTheLoadAndRetryBringsBackWhatTheErrorCovered() {
        val port = URI(TestApp.baseUrl).port
        // In the stand-in's place, a server that answers every request with HTTP 500.
        fun failing(block: () -> Unit) {
            StubServer.stop()
            // Binds the same loopback port once StubServer has stopped. A backlog of 0 means the
            // system default.
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            // A length of -1 sends no body, and closing the exchange completes the response.
            server.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
            server.start()
            try {
                block()
            } finally {
                // stop(0) frees the port without a delay, so StubServer can rebind it right after.
                server.stop(0)
                StubServer.start(port)
            }
        }
        // The first load fails: the error page takes the placeholder's place.
        val controller = main()
        // Only setup runs while the failing server is up, so the first load meets the 500s.
        failing {
            val home = controller.setup().get().findViewById<View>(R.id.recyclerView).parent.parent as View
            TestApp.idleUntil("the error page") { TestApp.shownTexts(home) == listOf("加载失败", "重试") }
        }
        // The views are read again from the same controller after the block, to drive the retry.
        val rv = controller.get().findViewById<LRecyclerView>(R.id.recyclerView)
        val page = rv.parent.parent as View
        GameTaps.tap(page, "重试")
        TestApp.idleUntil("the home page") { rv.isShown && "星际远航" in TestApp.shownTexts(rv) }

        // A later failed refresh ends, and the list stays.
        failing {
            GameTaps.pull(rv)
            // Checked right after the gesture: the refreshing text shows before the failing answer
            // arrives.
            assertTrue("正在刷新..." in TestApp.shownTexts(rv))
            TestApp.idleUntil("the refresh to end") { "正在刷新..." !in TestApp.shownTexts(rv) }
            assertTrue(rv.isShown)
        }

        // A later network failure covers the list; retry brings it back and reloads it.
        StubServer.stop()
        try {
            GameTaps.pull(rv)
            TestApp.idleUntil("the error page") { !rv.isShown && "重试" in TestApp.shownTexts(page) }
        } finally {
            StubServer.start(port)
        }
        GameTaps.tap(page, "重试")
        // The refresh-done text shows that retry reloaded the list rather than only unhiding it.
        TestApp.idleUntil("the list again") { rv.isShown && "刷新完成" in TestApp.shownTexts(rv) }
        assertFalse("重试" in TestApp.shownTexts(page))
        // Takes the activity through to destroy within the test.
        controller.pause().stop().destroy()
    }

    @Test
    fun rankedAlbumOfTwoGamesLeavesTheThirdPlaceEmpty() {
        val controller = main().setup()
        val main = controller.get()
        val rv = main.findViewById<LRecyclerView>(R.id.recyclerView)
        TestApp.idleUntil("the home page") { "水果连连看" in TestApp.shownTexts(rv) }
        // single fails unless the fragment manager holds exactly one HomeFragment.
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        // The provider is keyed by the fragment, so this is the ViewModel the list observes.
        // Setting its data re-renders the list without a new request.
        val data = ViewModelProvider(home).get(HomeViewModel::class.java).dataBean
        // Keeps the first two ranked games. copy builds top_game with a shortened album_detail,
        // and assigning value notifies the observers.
        data.value = data.value!!.apply { top_game = top_game.copy(album_detail = top_game.album_detail.take(2)) }
        // The re-render is complete once the third game's title has gone.
        TestApp.idleUntil("the two ranked games") { "水果连连看" !in TestApp.shownTexts(rv) }
        assertEquals(listOf("星际远航", "消灭星星", ""),
            listOf(R.id.rankFirstTv, R.id.rankSecondTv, R.id.rankThirdTv).map { rv.findViewById<TextView>(it).text.toString() })
        // The empty third slot is clicked first. started() below passes only if that click started
        // nothing and the second slot's click opened the hall with game 201.
        rv.findViewById<View>(R.id.rankThirdImg).performClick()
        rv.findViewById<View>(R.id.rankSecondImg).performClick()
        assertEquals("FlashWebViewActivity url=${TestApp.baseUrl}hall.html?game_id=201", GameTaps.started())
        controller.pause().stop().destroy()
    }

    @Test
    fun playedGamesRowFollowsPlayingPullAndLogout() {
        // Logs in before the activity is built so the played-games row can appear.
        TestApp.login("13800000021")
        val controller = main().setup()
        val rv = controller.get().findViewById<LRecyclerView>(R.id.recyclerView)
        TestApp.idleUntil("the home page") { "星际远航" in TestApp.shownTexts(rv) }

        GameTaps.tap(rv, "疯狂弹球")
        assertEquals("FlashWebViewActivity url=${TestApp.baseUrl}hall.html?game_id=202", GameTaps.started())
        // After the game screen, the activity steps back to resume, and the wait below expects the
        // row with one icon.
        controller.pause().stop().restart().start().resume()
        TestApp.idleUntil("the played game") { playing(rv) == listOf(1) }
        // The played row sits at child 1, ahead of the categories.
        assertTrue(rv.getChildAt(1).findViewById<RecyclerView>(R.id.recycler_view).adapter is HomeAdapter)

        // Played meanwhile elsewhere: a pull shows it too, newest first, and its icon starts it.
        runBlocking { RetrofitClient.api.gameRecord("mini_2048") }
        GameTaps.pull(rv)
        TestApp.idleUntil("the reload") { playing(rv) == listOf(2) }
        val icons = GameTaps.views(rv).first { it is RecyclerView && it.adapter is HomeAdapter } as RecyclerView
        // Child 0 is the newest entry, the game just recorded.
        icons.getChildAt(0).performClick()
        assertEquals("GameActivity gameId=mini_2048", GameTaps.started())
        // The launch ping carries refer=recentplay. The wait covers its asynchronous send.
        TestApp.idleUntil("the launch ping") { StubServer.pings.any { it.params["refer"] == "recentplay" } }

        LoginStatus.loginOut()
        TestApp.idleUntil("the row to go") { playing(rv).isEmpty() }
        // After logout, the category row moves up to child 2, as on the logged-out home page.
        assertEquals(listOf("休闲", "动作", "益智", "棋牌"), TestApp.shownTexts(rv.getChildAt(2)))
    }

    @Test
    fun tapsActOnTheirTargets() {
        val main = main().setup().get()
        val rv = main.findViewById<LRecyclerView>(R.id.recyclerView)
        TestApp.idleUntil("the home page") { "星际远航" in TestApp.shownTexts(rv) }
        val hall = "FlashWebViewActivity url=${TestApp.baseUrl}hall.html?game_id="
        // Each helper taps and then consumes one started screen, so an unexpected extra launch
        // would shift every later result.
        fun tap(text: String) = GameTaps.tap(rv, text).let { GameTaps.started() }
        fun click(id: Int) = rv.findViewById<View>(id).performClick().let { GameTaps.started() }

        assertEquals(hall + "201", click(R.id.bannerImg))
        assertEquals("GameInfoActivity gameId=101", tap("星际远航"))
        assertEquals("GameActivity gameId=mini_2048", tap("2048"))
        // While logged out, this game opens LoginActivity. After the login further down, it opens
        // the hall with game 202.
        assertEquals("LoginActivity", tap("疯狂弹球"))
        val must = GameTaps.views(rv).first { it is RecyclerView && it.adapter is HomeMustAdapter } as RecyclerView
        // Child 2 of the must-play list also leads to login while logged out.
        must.getChildAt(2).performClick()
        assertEquals("LoginActivity", GameTaps.started())
        assertEquals(hall + "203", tap("水果连连看"))
        assertEquals("GameListActivity id=4 title=休闲", tap("休闲"))
        assertEquals("GameListActivity id=1 title=每日推荐", click(R.id.daily_more))
        assertEquals("GameListActivity id=2 title=必玩精选", click(R.id.imgMustMore))
        assertEquals("GameListActivity id=3 title=排行榜", click(R.id.moreChildhood))
        // Both the new-game tile and its more button switch to the mini game tab.
        // setCurrentItem(0) returns to home before the next one.
        for (open in listOf({ GameTaps.tap(rv, "新游抢先玩") }, { rv.findViewById<View>(R.id.new_more).performClick() })) {
            open()
            TestApp.idleUntil("the mini game tab") { main.supportFragmentManager.fragments.any { it is MiniGameFragment && it.isVisible } }
            main.findViewById<BottomBar>(R.id.bottomBar).setCurrentItem(0)
            TestApp.idleUntil("the home tab") { rv.isShown }
        }
        // Launch pings use the path /gm_item_view.gif, and each one is reduced to "gameid
        // gametype".
        val launches = { StubServer.pings.filter { it.path == "/gm_item_view.gif" }.map { "${it.params["gameid"]} ${it.params["gametype"]}" } }
        TestApp.idleUntil("the launch pings") { launches().size == 5 }
        // The set comparison ignores the order in which the asynchronous pings arrive.
        assertEquals(setOf("201 h5", "101 apk", "mini_2048 minigame", "203 h5", "mini_new minigame"), launches().toSet())

        // Logs in mid-test with no restart, so the same home page now lets the earlier login-gated
        // game open.
        TestApp.login("13800000022")
        assertEquals(hall + "202", tap("疯狂弹球"))
        assertEquals("GameActivity gameId=mini_2048", tap("2048"))
        TestApp.idleUntil("the game record") {
            // The server history holds both games played after login, newest first: mini_2048,
            // then 202.
            runBlocking { RetrofitClient.api.historyList() }.data.map { it.game_id } == listOf("mini_2048", "202")
        }
    }
}
