/*
 * Robolectric tests of GameInfoActivity: the detail page loaded from the server, and the
 * DownloadView3 button through download, install, update and open. Downloads run through
 * OkDownload against the server's apk files, and the saved file is compared byte for byte with a
 * fresh fetch. open builds the screen and waits until the game name appears. label reads the
 * button's stateTv text. Other helpers set the network type and register an installed package,
 * because the button's state depends on both. TestApp.reset and TestApp.finish run around every
 * test.
 */
package im.weshine.gamebox

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.lzy.okgo.model.Progress
import com.lzy.okserver.OkDownload
import com.lzy.okserver.download.DownloadListener
import im.weshine.gamebox.download.DownloadManager
import im.weshine.gamebox.download.FileState
import im.weshine.gamebox.ui.activity.GameInfoActivity
import im.weshine.gamebox.utils.getApkFile
import im.weshine.gamebox.widget.DownloadView3
import im.weshine.gamebox.widget.dialog.WifiDialog
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubserver.StubServer
import java.io.File
import java.net.URI
import java.net.URL

/**
 * The Robolectric runner provides a shadowed Application and package manager for the tests.
 */
@RunWith(RobolectricTestRunner::class)
class GameInfoTest {
    /**
     * The Robolectric application, whose shadow is used for permissions, installed packages and
     * the network.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = TestApp.reset()

    /**
     * Runs after each test so screens left open do not affect the next one.
     */
    @After
    fun finish() = TestApp.finish()

    @Test
    fun detailThenDownloadInstallAndOpen() {
        // Granting storage up front skips the permission request.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // On Wi-Fi the mobile-data dialog does not appear.
        network(ConnectivityManager.TYPE_WIFI, "WIFI")
        val screen = open("101")
        val a = screen.get()
        assertTrue(TestApp.shownTexts(a).containsAll(listOf("星际远航", "驾驶飞船探索未知星系", "冒险", "太空", "策略",
            "在浩瀚宇宙中建立你的舰队，探索上百个星系。", "星海工作室", "12+", "1.2.0", "2024-05-01", "0.2MB")))
        // The first two screenshots are a video and then an image, both wider than tall.
        assertEquals(listOf("video wide", "image wide"), shots(a).take(2))
        val showAll = a.findViewById<TextView>(R.id.showAllTv)
        val update = a.findViewById<TextView>(R.id.updateInfoTv)
        // Each tap toggles the text between 20 lines with 收起 and 4 lines with 全部.
        showAll.performClick()
        assertEquals("收起" to 20, showAll.text.toString() to update.maxLines)
        showAll.performClick()
        assertEquals("全部" to 4, showAll.text.toString() to update.maxLines)

        assertEquals("下载", label(a))
        // One tap downloads; when the label becomes 安装 the screen has also started the install
        // intent.
        button(a).performClick()
        TestApp.idleUntil("the download") { label(a) == "安装" }
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The apk is shared through the app's FileProvider authority, under external_files/apk.
        assertEquals("im.weshine.gamebox.fileprovider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("/external_files/apk/game101.apk", install.data!!.path)
        assertArrayEquals(serverApk("101"), getApkFile("game101.apk").readBytes())
        // The download-finished and install pings must both carry gameid 101.
        TestApp.idleUntil("the apk pings") {
            listOf("/gm_apkitem_downfinish.gif", "/gm_apkitem_install.gif").all { path ->
                StubServer.pings.any { it.path == path && it.params["gameid"] == "101" }
            }
        }

        // Version 3 is registered; the label is checked only after the screen has gone through
        // stop and resume.
        installed("com.example.game101", 3)
        screen.pause().stop().restart().resume()
        assertEquals("打开", label(a))
        button(a).performClick()
        // The tap starts the launcher activity that installed registered.
        assertEquals(ComponentName("com.example.game101", "com.example.game101.Main"), shadowOf(a).nextStartedActivity.component)
        val back = a.findViewById<View>(R.id.imgBack)
        assertTrue((back.parent as View).z > a.findViewById<View>(R.id.appBar).z) // the bar is drawn over the header
        back.performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun buttonShowsEachState() {
        val view = DownloadView3(app)
        // The same 0.37 progress is set before each state, so the map shows which states show the
        // percentage and which fill the bar to 100.
        val shown = FileState.values().associateWith {
            view.setProgress(0.37f)
            view.setState(it)
            label(view) + " " + view.findViewById<ProgressBar>(R.id.progressBar).progress
        }
        assertEquals(mapOf(FileState.UNKNOWN to "37% 37", FileState.INIT to "下载 100", FileState.DOWNLOADING to "37% 37",
            FileState.PAUSE to "继续  37% 37", FileState.PACKAGE to "安装 100", FileState.UPDATING to "更新 100",
            FileState.FINISH to "打开 100"), shown)

        // An installed version 2 shows 更新; version 3 shows 打开.
        installed("com.example.game101", 2)
        assertEquals("更新", label(open("101").get()))
        installed("com.example.game101", 3)
        assertEquals("打开", label(open("101").get()))
        // An apk already on disk makes game 102 show 安装 without a download.
        val apk = getApkFile("game102.apk").apply { parentFile!!.mkdirs(); writeBytes(serverApk("102")) }
        val a = open("102").get()
        assertEquals("安装", label(a))
        // If the file is gone when tapped, a toast appears and the button returns to 下载.
        apk.delete()
        button(a).performClick()
        assertEquals("文件已删除，请重新下载", ShadowToast.getTextOfLatestToast())
        assertEquals("下载", label(a))
    }

    @Test
    fun pauseMidwayThenResumeEndsInWholeFile() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        network(ConnectivityManager.TYPE_WIFI, "WIFI")
        val first = open("101")
        button(first.get()).performClick()
        // The user taps again as the first progress shows: the download stops after its first chunk.
        var paused = false
        // restoreTask finds the task by its URL; a second listener tagged "tap" is added beside
        // the screen's own.
        OkDownload.restore(DownloadManager.restoreTask(TestApp.baseUrl + "files/game101.apk")!!)
            .register(object : DownloadListener("tap") {
                override fun onProgress(progress: Progress?) {
                    // paused makes the second tap happen only once, on the first progress.
                    if (!paused) button(first.get()).performClick().also { paused = true }
                }
                override fun onStart(progress: Progress?) {}
                override fun onError(progress: Progress?) {}
                override fun onFinish(file: File?, progress: Progress?) {}
                override fun onRemove(progress: Progress?) {}
            })
        TestApp.idleUntil("the pause") { paused }
        val file = getApkFile("game101.apk")
        val whole = serverApk("101")
        // The file is partial: at least 1 byte and less than the whole apk.
        assertTrue(file.length() in 1 until whole.size)
        val stopped = label(first.get())
        // The label is the assertion message, so a wrong state shows what was displayed.
        assertTrue(stopped, stopped.startsWith("继续  "))
        // The first screen is destroyed; a new one must rebuild the paused label from the stored
        // task.
        first.pause().stop().destroy()

        val again = open("101").get()
        assertEquals(stopped, label(again))
        // Resuming must add exactly the missing bytes, so the file ends equal to the server's apk.
        button(again).performClick()
        TestApp.idleUntil("the rest of the download") { label(again) == "安装" }
        assertArrayEquals(whole, file.readBytes())
    }

    @Test
    fun aClosedScreenLeavesTheDownloadAlone() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        network(ConnectivityManager.TYPE_WIFI, "WIFI")
        val screen = open("101")
        button(screen.get()).performClick()
        // The screen is destroyed while its download is still running.
        screen.pause().stop().destroy()
        val url = TestApp.baseUrl + "files/game101.apk"
        TestApp.idleUntil("the download") { DownloadManager.restoreTask(url)?.status == Progress.FINISH }
        // Running the main looper's pending work shows that no install screen is started for the
        // destroyed screen.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(screen.get()).nextStartedActivity)
        // A new screen reads the finished task and offers 安装.
        assertEquals("安装", label(open("101").get()))
    }

    @Test
    fun permissionAndMobileDataAskFirst() {
        // Storage is denied and the network is mobile, so the tap must ask for both.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE)
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE")
        val a = open("101").get()
        button(a).performClick()
        // The permission request uses code 111 and asks only for storage.
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(111, asked.requestCode)
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
        // A denial only shows the 权限不足 toast.
        a.onRequestPermissionsResult(111, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_DENIED))
        assertEquals("权限不足", ShadowToast.getTextOfLatestToast())
        // A grant brings the Wi-Fi dialog, a fragment tagged "1", whose text names the game and
        // its size.
        a.onRequestPermissionsResult(111, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_GRANTED))
        val dialog = wifiDialog(a)
        assertEquals("您当前在非Wi-Fi网络下,\n 确定下载星际远航(0.2MB)吗？",
            dialog.requireView().findViewById<TextView>(R.id.contentTv).text.toString())
        // Cancelling creates no download task, and the label stays 下载.
        dialog.requireView().findViewById<View>(R.id.cancel).performClick()
        TestApp.idleUntil("the dialog to close") { a.supportFragmentManager.findFragmentByTag("1") == null }
        assertNull(DownloadManager.restoreTask(TestApp.baseUrl + "files/game101.apk"))
        assertEquals("下载", label(a))

        // With storage already granted, the tap goes straight to the dialog, and confirming
        // downloads.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        button(a).performClick()
        wifiDialog(a).requireView().findViewById<View>(R.id.confirm).performClick()
        TestApp.idleUntil("the download") { label(a) == "安装" }
    }

    @Test
    fun failedDetailShowsErrorPageAndRetryLoads() {
        // The port is kept so the stopped server can be restarted at the same address.
        val port = URI(TestApp.baseUrl).port
        StubServer.stop()
        val a = try {
            // The screen is opened with no server, and the test waits inside try so the server
            // returns only after the failure.
            TestApp.build(GameInfoActivity::class.java, intent("104")).setup().get().also {
                TestApp.idleUntil("the error page") { "重试" in TestApp.shownTexts(it) }
            }
        } finally {
            StubServer.start(port)
        }
        assertTrue("加载失败" in TestApp.shownTexts(a))
        // The error page's button has no id, so it is found by its text in the view tree.
        find(a.window.decorView) { it is Button && it.text == "重试" }!!.performClick()
        TestApp.idleUntil("the details") { "像素农场" in TestApp.shownTexts(a) }
        // Game 104's screenshots are all taller than wide.
        assertEquals(listOf("video tall", "image tall", "image tall"), shots(a))
    }

    /**
     * The screen reads the game id from the gameId extra.
     */
    private fun intent(id: String) = Intent(app, GameInfoActivity::class.java).putExtra("gameId", id)

    /**
     * Ready once nameGame has text, meaning the details have loaded.
     */
    private fun open(id: String): ActivityController<GameInfoActivity> =
        TestApp.build(GameInfoActivity::class.java, intent(id)).setup().also { c ->
            TestApp.idleUntil("the details of $id") { c.get().findViewById<TextView>(R.id.nameGame).text.isNotEmpty() }
        }

    private fun button(a: Activity) = a.findViewById<DownloadView3>(R.id.downloadView)

    private fun label(a: Activity) = label(button(a))

    private fun label(view: View) = view.findViewById<TextView>(R.id.stateTv).text.toString()

    /**
     * Each list item's first child is described as video or image and as wide or tall from its
     * laid-out size.
     */
    private fun shots(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerView).let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as ViewGroup).getChildAt(0) }
            .map { (if (it is VideoView) "video" else "image") + if (it.width > it.height) " wide" else " tall" }
    }

    private fun wifiDialog(a: Activity): WifiDialog {
        // Waits until the dialog fragment has a view, since it is attached only once the main
        // looper runs.
        TestApp.idleUntil("the Wi-Fi dialog") { (a as GameInfoActivity).supportFragmentManager.findFragmentByTag("1")?.view != null }
        return (a as GameInfoActivity).supportFragmentManager.findFragmentByTag("1") as WifiDialog
    }

    /**
     * A depth-first search that returns the first match in tree order, or null.
     */
    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    /**
     * Fetches the server's apk directly, for byte comparison.
     */
    private fun serverApk(id: String) = URL(TestApp.baseUrl + "files/game$id.apk").readBytes()

    private fun network(type: Int, name: String) {
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true)
        // Sets the type name, which newInstance does not take, so getTypeName also reports it.
        ReflectionHelpers.setField(info, "mTypeName", name)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
    }

    /** The game's package as installed by the system, with a launcher activity. */
    private fun installed(pkg: String, version: Int) {
        // Registers the package through the shadow package manager, so the app can find it with
        // the given version.
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; versionCode = version })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        // The MAIN and LAUNCHER filter lets the package be resolved to its launch activity.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
}
