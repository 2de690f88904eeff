/*
 * Robolectric tests of GameListActivity, which shows an album's games. Scrolling loads pages until
 * the end footer appears, and a pull refresh starts over at the first page. Taps on games lead to
 * different screens and send launch pings. When a session expires, the list gives way to an error
 * page whose retry loads the missing page. Each game is opened through GameTaps, whose started
 * result names the next screen.
 */
package im.weshine.gamebox

import android.content.Intent
import com.github.jdsjlzx.recyclerview.LRecyclerView
import im.weshine.gamebox.GameTaps.started
import im.weshine.gamebox.GameTaps.tap
import im.weshine.gamebox.ui.activity.GameListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer

/** An album's game list (the stand-in server pages it 3 games at a time). */
@RunWith(RobolectricTestRunner::class)
class GameListTest {
    @Before
    fun reset() = TestApp.reset()

    @After
    fun finish() = TestApp.finish()

    /**
     * The screen reads the album from the id and title extras.
     */
    private fun open(id: Int, title: String) = TestApp.build(GameListActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), GameListActivity::class.java).putExtra("id", id).putExtra("title", title))
        .setup().get()

    /** Rows loaded, without the refresh header and the footer. */
    private fun games(rv: LRecyclerView) = rv.adapter!!.itemCount - 2

    @Test
    fun albumPagesToItsEndAndRefreshStartsOver() {
        val list = open(1, "每日推荐")
        val rv = list.findViewById<LRecyclerView>(R.id.recyclerView)
        // The title bar shows only the back arrow and the given title.
        assertEquals(listOf("←", "每日推荐"), TestApp.shownTexts(list.findViewById<android.view.View>(R.id.titleLayout)))
        TestApp.idleUntil("the first page") { "2048" in TestApp.shownTexts(rv) }
        assertEquals(3, games(rv))
        // 3 + 3 = 6, then 1 more makes 7; a third scroll adds nothing. Waiting for scroll state 0
        // lets each scroll start from rest.
        for (loaded in listOf(6, 7, 7)) {
            rv.scrollBy(0, 5000)
            TestApp.idleUntil("$loaded games") { games(rv) == loaded && rv.scrollState == 0 }
        }
        // The last row is the no-more footer after a 下载 button.
        TestApp.idleUntil("the list's end") { TestApp.shownTexts(rv).takeLast(2) == listOf("下载", "没有更多了") }
        // A web game opens FlashWebViewActivity at the hall page with its game_id.
        assertEquals("FlashWebViewActivity url=${TestApp.baseUrl}hall.html?game_id=201", tap(rv, "消灭星星").let { started() })

        GameTaps.pull(rv)
        // The refresh header's done text shows, and the list is back to one page.
        TestApp.idleUntil("the first page again") { games(rv) == 3 && "刷新完成" in TestApp.shownTexts(rv) }
        assertFalse("没有更多了" in TestApp.shownTexts(rv))
        // An app game opens its detail screen; the game that needs login sends a logged-out user
        // to LoginActivity; a mini game gets a mini_ prefix.
        assertEquals("GameInfoActivity gameId=101", tap(rv, "星际远航").let { started() })
        assertEquals("LoginActivity", tap(rv, "疯狂弹球").let { started() })
        assertEquals("GameActivity gameId=mini_2048", tap(rv, "2048").let { started() })
        // The four taps above produce three gm_item_view pings.
        TestApp.idleUntil("the launch pings") { StubServer.pings.count { it.path == "/gm_item_view.gif" } == 3 }
    }

    @Test
    fun failureShowsErrorPageAndRetryLoads() {
        // A request with an expired session is refused by the server, and the app logs out.
        // First the album's first page fails, then a later one; each time 重试 brings the list.
        TestApp.login("13800000031")
        // The server now refuses the logged-in session, so the first page fails.
        StubServer.expireSessions()
        val list = open(2, "棋牌")
        val rv = list.findViewById<LRecyclerView>(R.id.recyclerView)
        // Only the title bar and the error page show; the list is hidden.
        TestApp.idleUntil("the error page") { TestApp.shownTexts(list) == listOf("←", "棋牌", "加载失败", "重试") }
        tap(list.window.decorView, "重试")
        TestApp.idleUntil("the album") { TestApp.shownTexts(rv).containsAll(listOf("像素农场", "水果连连看", "五子棋")) }
        assertFalse("重试" in TestApp.shownTexts(list))

        // A new login whose session also expires makes the next-page request fail.
        TestApp.login("13800000032")
        StubServer.expireSessions()
        rv.scrollBy(0, 5000)
        // The error page replaces the list, so the RecyclerView is no longer shown.
        TestApp.idleUntil("the error page") { "重试" in TestApp.shownTexts(list) && !rv.isShown }
        tap(list.window.decorView, "重试")
        // 4 rows: the first page's 3 plus the next page's 1.
        TestApp.idleUntil("the next page") { rv.isShown && games(rv) == 4 }
        assertFalse("重试" in TestApp.shownTexts(list))
    }
}
