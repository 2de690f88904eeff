/*
 * Exercises SettingActivity: the about link and update check, the image-cache size and clearing,
 * and logout both with the server up and with it down. Each test builds a fresh screen through
 * setting(), and the update and failed-logout tests wait for viewModel data to be non-null so
 * their taps act on a finished update check. The failing-server test stops StubServer and restarts
 * it on the same port in finally, because baseUrl is set once per run and every later test still
 * points at it.
 */
package im.weshine.gamebox

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.cache.DiskCache
import im.weshine.gamebox.PersonalTest.Companion.started
import im.weshine.gamebox.observer.LoginStatus
import im.weshine.gamebox.ui.activity.KKWebViewActivity
import im.weshine.gamebox.ui.activity.SettingActivity
import im.weshine.gamebox.utils.SPUtils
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
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class SettingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = TestApp.reset()

    @After
    fun finish() = TestApp.finish()

    private fun setting() = TestApp.build(SettingActivity::class.java).setup().get()

    private fun SettingActivity.tap(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun updateCheckDownloadsTheNewVersionAboutOpens() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val setting = setting()
        setting.tap(R.id.aboutLayout)
        assertEquals(KKWebViewActivity::class.java.name to "https://app.example/about", started(setting))
        TestApp.idleUntil("the update check") { "有新版本更新" in TestApp.shownTexts(setting) }
        setting.tap(R.id.updateLayout)
        assertEquals("开始下载新版本", ShadowToast.getTextOfLatestToast())
        var install: Intent? = null
        // The intent popped here is kept, since a second nextStartedActivity call would no longer
        // return it.
        TestApp.idleUntil("the installer") { shadowOf(setting).nextStartedActivity?.also { install = it } != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("gamebox-1.1.0.apk", install!!.data!!.lastPathSegment)

        // Already at the server's version: no update to download.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 2
        val current = setting()
        TestApp.idleUntil("the update check") { current.viewModel.data.value != null }
        current.tap(R.id.updateLayout)
        assertEquals("已经是最新版本了", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun glideCacheSizeAndClearing() {
        // A Glide left by an earlier test keeps that test's cache folder, and that test's leftovers
        // could build the next one on their old context: build it on this one at once.
        Glide.tearDown()
        Glide.get(app)
        val cached = File(app.cacheDir, DiskCache.Factory.DEFAULT_DISK_CACHE_DIR + "/a.0")
        cached.parentFile!!.mkdirs()
        // 3 × 512 × 1024 = 1,572,864 bytes, which is 1.5 after dividing by 1024 twice, so the
        // label is expected as "1.50M" with two decimals.
        cached.writeBytes(ByteArray(3 * 512 * 1024))
        val setting = setting()
        val cacheTv = setting.findViewById<TextView>(R.id.cacheTv)
        assertEquals("1.50M", cacheTv.text)
        setting.tap(R.id.cacheLayout)
        TestApp.idleUntil("the cleared cache") { ShadowToast.getTextOfLatestToast() == "缓存清理成功" }
        assertEquals("0.00M", cacheTv.text)
        assertFalse(cached.exists())
    }

    @Test
    fun logoutShowsOnlyWhileLoggedIn() {
        assertFalse(setting().findViewById<View>(R.id.loginOutTv).isShown)
        TestApp.login("13912000005")
        val setting = setting()
        setting.tap(R.id.loginOutTv)
        TestApp.idleUntil("the logout") { setting.isFinishing }
        assertEquals("退出登录成功", ShadowToast.getTextOfLatestToast())
        // Both the stored flag and the observable one must be false.
        assertFalse(SPUtils.hasLogin() || LoginStatus.hasLogin.value!!)
    }

    @Test
    fun logoutEvenWhenTheServerFails() {
        TestApp.login("13912000006")
        val setting = setting()
        TestApp.idleUntil("the update check") { setting.viewModel.data.value != null }
        // The port is read before stopping so the restarted server comes back where the app's URLs
        // still point.
        val port = URI(TestApp.baseUrl).port
        StubServer.stop()
        try {
            setting.tap(R.id.loginOutTv)
            TestApp.idleUntil("the failed logout") { ShadowToast.getTextOfLatestToast() == "请检查您的网络" }
        } finally {
            StubServer.start(port)
        }
        assertFalse(SPUtils.hasLogin() || LoginStatus.hasLogin.value!!)
        // With the network down, logout still clears the login state and stores "-1" as the token,
        // but the screen stays open, whereas a successful logout finishes it.
        assertEquals("-1", SPUtils.getString("token"))
        assertTrue(!setting.isFinishing)
    }
}
