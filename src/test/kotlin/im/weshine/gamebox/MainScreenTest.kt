/*
 * Tests MainActivity's start-up dialogs, its tabs, and its back handling. reset clears app state
 * and turns forced updates off in StubServer. dialogOf waits for MainViewModel's version answer,
 * drains the main looper, and returns the dialog fragment's dialog under a tag if it is showing.
 * Each test sets the SPUtils flags for the consent and update prompts so that only the dialog
 * under test can appear.
 */
package im.weshine.gamebox

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import im.weshine.gamebox.ui.activity.KKWebViewActivity
import im.weshine.gamebox.ui.activity.MainActivity
import im.weshine.gamebox.ui.fragment.FlashFragment
import im.weshine.gamebox.ui.fragment.HomeFragment
import im.weshine.gamebox.ui.fragment.MiniGameFragment
import im.weshine.gamebox.ui.fragment.PersonalFragment
import im.weshine.gamebox.ui.fragment.PushFragment
import im.weshine.gamebox.observer.MiniObserver
import im.weshine.gamebox.ui.viewmodel.MainViewModel
import im.weshine.gamebox.utils.SPUtils
import im.weshine.gamebox.widget.X5WebView
import im.weshine.kkbase.util.DateUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun reset() {
        TestApp.reset()
        // Tests that set forceUpdate to true rely on this reset so it does not carry over to the
        // next test.
        StubServer.forceUpdate = false
    }

    @After
    fun finish() = TestApp.finish()

    private fun start(): MainActivity = TestApp.build(MainActivity::class.java).setup().get()

    /** The dialog MainActivity shows under [tag] once the version answer is in, or null. */
    private fun dialogOf(main: MainActivity, tag: String): Dialog? {
        // ViewModelProviders.of(main) gives the activity's own MainViewModel, whose updateData the
        // dialogs follow.
        val vm = ViewModelProviders.of(main).get(MainViewModel::class.java)
        TestApp.idleUntil("the version answer") { vm.updateData.value != null }
        // Idling once more lets work posted after the answer run, so the fragment is in place
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle()
        // An absent fragment, a missing dialog, or a dismissed dialog each give null.
        return (main.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.takeIf { it.isShowing }
    }

    @Test
    fun firstStartAsksConsentOnceThenThePermissions() {
        // Marks the update prompt as shown, so only the consent dialog can appear.
        SPUtils.showedUpdate()
        val main = start()
        val dialog = dialogOf(main, "permission")!!
        // Back and cancel both leave the consent dialog up. Cancel also shows a toast, and nothing
        // is stored.
        dialog.onBackPressed()
        dialog.findViewById<View>(R.id.cancelTv).performClick()
        assertEquals("不同意相关协议，无法使用KK游戏", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertFalse(SPUtils.hasShowPermission())

        val content = dialog.findViewById<TextView>(R.id.contentTv)
        val text = content.text as Spanned
        // Exactly two clickable spans, identified by the text they cover.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java)
        assertEquals(listOf("《用户协议》", "《隐私信息》"), links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        val urls = links.map {
            // Calling onClick directly with the content view starts the web screen without a
            // touch.
            it.onClick(content)
            val next = shadowOf(main).nextStartedActivity
            assertEquals(KKWebViewActivity::class.java.name, next.component!!.className)
            next.getStringExtra("url")
        }
        assertEquals(listOf("https://app.example/userAgreement", "https://app.example/privacy"), urls)

        // Confirm stores consent, then asks for two permissions in one request.
        dialog.findViewById<View>(R.id.confirmTv).performClick()
        TestApp.idleUntil("the dialog to close") { !dialog.isShowing }
        assertTrue(SPUtils.hasShowPermission())
        val ask = shadowOf(main).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE),
            ask.requestedPermissions)
        // Storage is granted and phone state denied, and the screen warns with a toast.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals("缺少权限可能会影响您的部分体验", ShadowToast.getTextOfLatestToast())

        // A second start finds consent stored and shows no consent dialog.
        assertNull(dialogOf(start(), "permission"))
    }

    @Test
    fun confirmedUpdateDownloadsTheApkAndOpensTheInstaller() {
        SPUtils.showedPermission()
        val main = start()
        // The update dialog is found under the tag "1".
        val dialog = dialogOf(main, "1")!!
        assertTrue("1. 新增游戏排行榜\n2. 优化下载速度" in TestApp.shownTexts(dialog.window!!.decorView))
        dialog.findViewById<View>(R.id.downloadTv).performClick()
        assertEquals("正在下载最新版本", ShadowToast.getTextOfLatestToast())
        // The download asks only for storage permission.
        val ask = shadowOf(main).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ask.requestedPermissions)
        // Granting on the application shadow makes later permission checks pass, in addition to
        // the result callback below.
        shadowOf(main.application).grantPermissions(*ask.requestedPermissions)
        // Clears the launches recorded so far, so the next started activity read is the installer.
        shadowOf(main).clearNextStartedActivities()
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        var install: Intent? = null
        // Polls the started queue. also keeps the intent, because reading it removes it from the
        // queue.
        TestApp.idleUntil("the installer") { shadowOf(main).nextStartedActivity?.also { install = it } != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        val uri = install!!.data!!
        // The apk is shared through the app's FileProvider authority under the name
        // gamebox-1.1.0.apk.
        assertEquals("im.weshine.gamebox.fileprovider", uri.authority)
        assertEquals("gamebox-1.1.0.apk", uri.lastPathSegment)
        // Reading through the content resolver shows that the uri resolves. The first zip entry
        // must be AndroidManifest.xml.
        val apk = ZipInputStream(main.contentResolver.openInputStream(uri))
        assertEquals("AndroidManifest.xml", apk.nextEntry!!.name)
    }

    @Test
    fun optionalUpdateIsOfferedOnceADayForcedOneEveryStartWithoutClose() {
        SPUtils.showedPermission()
        val first = dialogOf(start(), "1")!!
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.closeImg).visibility)
        // Closing the optional prompt records today, so a second start on the same day shows no
        // prompt.
        first.findViewById<View>(R.id.closeImg).performClick()
        TestApp.idleUntil("the dialog to close") { !first.isShowing }
        assertNull(dialogOf(start(), "1"))

        StubServer.forceUpdate = true
        // A forced update shows on two starts in a row, has no close button, and back does not
        // dismiss it.
        repeat(2) {
            val forced = dialogOf(start(), "1")!!
            assertEquals(View.GONE, forced.findViewById<View>(R.id.closeImg).visibility)
            forced.onBackPressed()
            assertTrue(forced.isShowing)
        }

        // A day later: the optional prompt comes again.
        StubServer.forceUpdate = false
        // Removes today's key and stores yesterday's, formatted yyyy-MM-dd, so the last offer
        // looks a day old. 86,400,000 ms is 24 h.
        SPUtils.clearSPWithKey(DateUtils.getCurDate())
        SPUtils.putValue(DateUtils.stampToDate((System.currentTimeMillis() - 86_400_000).toString(), "yyyy-MM-dd"), true)
        assertEquals(View.VISIBLE, dialogOf(start(), "1")!!.findViewById<View>(R.id.closeImg).visibility)
    }

    @Test
    fun tabsShowTheirPagesBarHidesWhileTheHallPlaysBackStepsInPagesFirst() {
        TestApp.login()
        SPUtils.showedPermission()
        SPUtils.showedUpdate()
        val main = start()
        // The one visible fragment in the content container. single fails if none or several are
        // visible.
        fun page() = main.supportFragmentManager.fragments.single { it.id == R.id.contentLayout && it.isVisible }
        val pages = listOf(HomeFragment::class, FlashFragment::class, MiniGameFragment::class, PushFragment::class, PersonalFragment::class)
        // Tabs are tapped from last to first, so every tap switches away from the previous page.
        for (i in pages.indices.reversed()) {
            TestApp.tab(main, i).performClick()
            TestApp.idleUntil("tab $i") { pages[i].isInstance(page()) }
        }
        // launchMini switches to the mini tab without going through the bottom bar.
        MiniObserver.launchMini()
        TestApp.idleUntil("the mini tab") { page() is MiniGameFragment }

        TestApp.tab(main, 1).performClick()
        // The hall tab's web view is the first child of its container.
        val hallView = page().requireView().findViewById<ViewGroup>(R.id.container).getChildAt(0) as X5WebView
        val hall = shadowOf(hallView)
        val bar = main.findViewById<View>(R.id.bottomBar)
        TestApp.idleUntil("the hall url") { hall.lastLoadedUrl?.endsWith("hall.html") == true }
        // The page title drives the bar: this title hides it, and the next one brings it back.
        hall.webChromeClient.onReceivedTitle(hallView, "消灭星星")
        TestApp.idleUntil("the bar to hide") { bar.visibility == View.GONE }
        hall.webChromeClient.onReceivedTitle(hallView, "游戏中心")
        TestApp.idleUntil("the bar to come back") { bar.visibility == View.VISIBLE }

        // The toast count starts at zero, so the final check shows that back never reached the
        // exit prompt.
        ShadowToast.reset()
        // Two history entries let the web view go back once.
        hall.pushEntryToHistory(hall.lastLoadedUrl)
        hall.pushEntryToHistory(TestApp.baseUrl + "hall.html?game_id=201")
        main.onBackPressed()
        // Back went through the web history: the url is the hall page again.
        assertEquals(hall.lastLoadedUrl, hallView.url)
        TestApp.tab(main, 3).performClick()
        TestApp.idleUntil("the push tab") { page() is PushFragment }
        val push = shadowOf(page().requireView().findViewById<X5WebView>(R.id.webView))
        push.pushEntryToHistory(push.lastLoadedUrl)
        push.pushEntryToHistory(TestApp.baseUrl + "push.html?page=2")
        main.onBackPressed()
        // The push page's web view also takes the back once, with no toast and no finish.
        assertEquals(1, push.goBackInvocations)
        assertEquals(0, ShadowToast.shownToastCount())
        assertFalse(main.isFinishing)
    }

    @Test
    fun singleBackShowsTheToastTwoWithinASecondLeave() {
        SPUtils.showedPermission()
        SPUtils.showedUpdate()
        val main = start()
        ShadowToast.reset()
        // The first back only shows the exit toast.
        main.onBackPressed()
        assertEquals("连续2次点击退出app", ShadowToast.getTextOfLatestToast())
        // 1.1 s of real time passes the one-second window, so the next back shows the toast again
        // instead of leaving.
        Thread.sleep(1_100)
        main.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(main.isFinishing)
        // The third back comes straight after the second, inside the window, so the activity
        // finishes.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
