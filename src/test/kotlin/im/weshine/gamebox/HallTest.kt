/*
 * Robolectric tests of the web screens: MainActivity's hall tab (index 1, FlashFragment) and push
 * tab (index 3, PushFragment), and the two web activities. Robolectric's web view shadow runs no
 * pages, so the tests push history entries and call the view client and chrome client themselves.
 * They check the login gate, how links are routed, and that back steps inside the page before the
 * exit toast. They also check that game titles hide the bottom bar and mark a game as played in
 * PlayingObserver.
 */
package im.weshine.gamebox

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import im.weshine.gamebox.observer.PlayingObserver
import im.weshine.gamebox.ui.activity.FlashWebViewActivity
import im.weshine.gamebox.ui.activity.KKWebViewActivity
import im.weshine.gamebox.ui.activity.LoginActivity
import im.weshine.gamebox.ui.activity.MainActivity
import im.weshine.gamebox.ui.fragment.FlashFragment
import im.weshine.gamebox.ui.fragment.PushFragment
import im.weshine.gamebox.utils.MyJSInterface
import im.weshine.gamebox.widget.X5WebView
import im.weshine.kkbase.constant.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The web-view screens: game hall tab, push tab, web pages. */
@RunWith(RobolectricTestRunner::class)
class HallTest {
    /**
     * Runs before every test so login and play flags from one test do not carry into the next.
     */
    @Before
    fun reset() = TestApp.reset()

    /**
     * Runs after each test so screens left open do not affect the next one.
     */
    @After
    fun finish() = TestApp.finish()

    /**
     * Shown on a back press that would leave the app; its absence means back stayed inside the
     * page.
     */
    private val exitToast = "连续2次点击退出app"
    /**
     * A getter, so baseUrl is read each time it is used.
     */
    private val hallUrl get() = TestApp.baseUrl + "hall.html"

    /**
     * TestApp.tab finds the bottom-bar tab at the given index.
     */
    private fun tap(main: Activity, tab: Int) = TestApp.tab(main, tab).performClick()

    private fun hallTab(): Pair<MainActivity, View> {
        val main = TestApp.build(MainActivity::class.java).setup().get()
        tap(main, 1)
        // Exactly one FlashFragment must exist after the tap.
        return main to main.supportFragmentManager.fragments.filterIsInstance<FlashFragment>().single().requireView()
    }

    private fun hallPage(hall: View): X5WebView {
        // The web view is the container's first child, added in code rather than by id.
        val web = hall.findViewById<FrameLayout>(R.id.container).getChildAt(0) as X5WebView
        // Waits until the hall URL has been loaded.
        TestApp.idleUntil("the hall page") { shadowOf(web).lastLoadedUrl == hallUrl }
        return web
    }

    @Test
    fun hallTabSendsALoggedOutUserToLogIn() {
        val (main, hall) = hallTab()
        // A logged-out user sees no web view, and the login button opens LoginActivity.
        assertFalse(hall.findViewById<View>(R.id.container).isShown)
        hall.findViewById<View>(R.id.loginTv).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun hallTabLoadsTheHallPlaysAGameAndStepsBack() {
        TestApp.login()
        // The play flag starts out false.
        PlayingObserver.setPlayedGame(false)
        val (main, hall) = hallTab()
        assertFalse(hall.findViewById<View>(R.id.loginLayout).isShown)
        val web = hallPage(hall)
        val page = shadowOf(web)
        // Pages reach the app through a MyJSInterface named javaobj.
        assertTrue(page.getJavascriptInterface("javaobj") is MyJSInterface)
        val bar = main.findViewById<View>(R.id.bottomBar)
        // The shadow has no page engine: the test plays its part (history entries, titles).
        page.pushEntryToHistory(hallUrl)
        page.webChromeClient.onReceivedTitle(web, "游戏中心")
        val game = "$hallUrl?game_id=201"
        // A hall game link is handled (true) by loading it in the same view.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(web, game))
        assertEquals(game, page.lastLoadedUrl)
        page.pushEntryToHistory(game)
        page.webChromeClient.onReceivedTitle(web, "消灭星星")
        // The game's title hides the bottom bar.
        TestApp.idleUntil("the bar to hide in the game") { !bar.isShown }

        // With history behind it, back returns to the hall and shows no exit toast.
        main.onBackPressed()
        assertEquals(hallUrl, web.url)
        assertNotEquals(exitToast, ShadowToast.getTextOfLatestToast())
        page.webChromeClient.onReceivedTitle(web, "游戏中心")
        TestApp.idleUntil("the bar back in the hall") { bar.isShown }
        // At the hall with nothing to go back to, back shows the exit toast.
        main.onBackPressed()
        assertEquals(exitToast, ShadowToast.getTextOfLatestToast())

        // On a phone goBack only starts the step and the URL stays for a while: back is one step still.
        page.pushEntryToHistory(game)
        page.webChromeClient.onReceivedTitle(web, "消灭星星")
        page.setCanGoBack(true) // the shadow's goBack then leaves the URL as it is
        val steps = page.goBackInvocations
        main.onBackPressed()
        // Back calls goBack exactly once, with no second step and no exit.
        assertEquals(steps + 1, page.goBackInvocations)

        tap(main, 0)
        // Leaving for tab 0 after playing sets playingGame to true.
        assertEquals(true, PlayingObserver.playingGame.value)
    }

    @Test
    fun hallLinkAndTitleRules() {
        TestApp.login()
        val (main, hall) = hallTab()
        val web = hallPage(hall)
        val page = shadowOf(web)
        val client = page.webViewClient
        // Web links load here, once, each sent with the previous link as Referer.
        val gift = TestApp.baseUrl + "gift.html"
        val event = TestApp.baseUrl + "event.html"
        assertTrue(client.shouldOverrideUrlLoading(web, gift))
        // The first link has no earlier link, so its Referer is empty.
        assertEquals(mapOf("Referer" to ""), page.lastAdditionalHttpHeaders)
        assertTrue(client.shouldOverrideUrlLoading(web, event))
        assertEquals(event, page.lastLoadedUrl)
        assertEquals(mapOf("Referer" to gift), page.lastAdditionalHttpHeaders)
        // Pay links go to their app, other schemes are dropped.
        val alipay = "alipays://platformapi/startapp?appId=1"
        assertTrue(client.shouldOverrideUrlLoading(web, alipay))
        assertEquals(alipay, shadowOf(main).nextStartedActivity.dataString)
        // Other schemes are handled but start nothing and leave the page as it was.
        assertTrue(client.shouldOverrideUrlLoading(web, "mqqwpa://im/chat"))
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(event, page.lastLoadedUrl)
        // Without WeChat a dialog says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1"))
        assertEquals("支付中心", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // Only the lobby and login titles keep the bar; a game title hides it and marks a game played.
        val bar = main.findViewById<View>(R.id.bottomBar)
        page.webChromeClient.onReceivedTitle(web, "疯狂弹球")
        TestApp.idleUntil("the bar to hide") { !bar.isShown }
        // A game title marks a game played; the flag is then reset to test a non-game title.
        PlayingObserver.update()
        PlayingObserver.playingGame.value = false
        page.webChromeClient.onReceivedTitle(web, "登录中")
        TestApp.idleUntil("the bar to show") { bar.isShown }
        PlayingObserver.update()
        // The login title shows the bar and does not mark a game played.
        assertEquals(false, PlayingObserver.playingGame.value)
    }

    @Test
    fun pushTabShowsItsPageAndBackStepsInsideIt() {
        val main = TestApp.build(MainActivity::class.java).setup().get()
        tap(main, 3)
        val web = main.supportFragmentManager.fragments.filterIsInstance<PushFragment>().single()
            .requireView().findViewById<X5WebView>(R.id.webView)
        val push = TestApp.baseUrl + "push.html"
        // The push tab loads push.html at once.
        assertEquals(push, shadowOf(web).lastLoadedUrl)
        shadowOf(web).pushEntryToHistory(push)
        shadowOf(web).pushEntryToHistory(TestApp.baseUrl + "event.html")
        // Back steps from event.html to push.html inside the page.
        main.onBackPressed()
        assertEquals(push, web.url)
        assertNotEquals(exitToast, ShadowToast.getTextOfLatestToast())
        // With no more history, back shows the exit toast.
        main.onBackPressed()
        assertEquals(exitToast, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun webPagesLoadTheUrlTheyAreGiven() {
        val url = TestApp.baseUrl + "gift.html"
        // Both activities load the URL passed in the Constants.webKKUrl extra.
        for (screen in listOf(KKWebViewActivity::class.java, FlashWebViewActivity::class.java)) {
            val intent = Intent(RuntimeEnvironment.getApplication(), screen).putExtra(Constants.webKKUrl, url)
            val activity = TestApp.build(screen, intent).setup().get()
            assertEquals(url, shadowOf(activity.findViewById<X5WebView>(R.id.webView)).lastLoadedUrl)
        }
    }
}
