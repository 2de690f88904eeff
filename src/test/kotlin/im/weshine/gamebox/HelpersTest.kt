/*
 * Tests a few small utilities and two widgets under Robolectric, using the application as the
 * context for each. One test covers file hashing, the value getScreen returns for 0, mobile-data
 * detection and copying to the clipboard. The other covers the bottom bar's tab container and how
 * the download button draws its progress.
 */
package im.weshine.gamebox

import android.content.ClipboardManager
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.ConnectivityManager
import android.view.ViewGroup
import im.weshine.gamebox.utils.getFileMD5
import im.weshine.gamebox.utils.getScreen
import im.weshine.gamebox.utils.isMobile
import im.weshine.gamebox.widget.DownloadView2
import im.weshine.gamebox.widget.bottom.BottomBar
import im.weshine.gamebox.widget.bottom.BottomBarTab
import im.weshine.kkbase.util.copyToClipboard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The helpers and widgets the screens build on. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * The Robolectric application, used as the context for every widget and system service below.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun fileHashScreenWidthMobileDataAndClipboard() {
        // Writes a fixed short text so the expected hash never changes. writeText overwrites the
        // file, so a rerun hashes the same bytes.
        val file = File(app.filesDir, "game6").apply { writeText("game6") }
        // getFileMD5 is expected to return the digest as 32 lowercase hex characters.
        assertEquals("00b3a7c6ca7f1f2e65759713d6045f25", getFileMD5(file))
        assertTrue(getScreen(app, 0) > 0)
        // A device without a mobile radio
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        // With the mobile network info cleared on the ConnectivityManager shadow, isMobile reports
        // false.
        assertFalse(isMobile())
        app.copyToClipboard("邀请码 123")
        // Reads back the first item of the primary clip to show that copyToClipboard stored the
        // text unchanged, non-ASCII characters included.
        assertEquals("邀请码 123", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun bottomBarBuiltInCodeAndDownloadButtonFilledByProgress() {
        // addItem returns the bar, so the two tabs can be added in one chain.
        val bar = BottomBar(app).addItem(BottomBarTab(app, R.drawable.selector_tab_home, "首页"))
            .addItem(BottomBarTab(app, R.drawable.selector_tab_push, "推送"))
        // The bar's first child holds the tabs, so its child count equals the number of added
        // tabs.
        assertEquals(2, (bar.getChildAt(0) as ViewGroup).childCount)

        val button = DownloadView2(app, Robolectric.buildAttributeSet().build())
        // A 500 by 100 layout fixes the widths: at progress 0.5 the fill should end at 250.
        button.layout(0, 0, 500, 100)
        button.setProgress(0.5f)
        val fills = ArrayList<Float>()
        // This Canvas subclass records the right edge of each rounded rectangle, through either
        // overload, instead of drawing it.
        button.draw(object : Canvas() {
            override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) {
                fills.add(right)
            }

            override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
                fills.add(rect.right)
            }
        })
        // Two rectangles, in draw order: the full 500-wide background, then the fill at 0.5 × 500
        // = 250.
        assertEquals(listOf(500f, 250f), fills)
    }
}
