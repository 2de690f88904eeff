/*
 * Refresh header for the list library, made of one TextView of fixed height. The callbacks only
 * swap its text between pull, release, refreshing and done.
 */
package im.weshine.gamebox.widget.recyclerview

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.github.jdsjlzx.interfaces.IRefreshHeader

/**
 * Pull-to-refresh header: one line of state text, revealed from its bottom edge as the list pulls
 * it open.
 */
class MyRefreshHeader(context: Context?) : LinearLayout(context), IRefreshHeader {
    /**
     * 56 dp in pixels: both the text's height and the value getRefreshHeight gives the list.
     */
    private val refreshHeight = (56 * resources.displayMetrics.density).toInt()
    private val stateTv = TextView(context)

    init {
        // Bottom gravity keeps the text at the visible edge while the header is only partly pulled
        // open.
        gravity = Gravity.BOTTOM
        stateTv.gravity = Gravity.CENTER
        stateTv.textSize = 13f
        stateTv.text = "下拉刷新"
        addView(stateTv, LayoutParams(LayoutParams.MATCH_PARENT, refreshHeight))
    }

    override fun getHeaderView(): View = this

    override fun getRefreshHeight(): Int = refreshHeight

    /**
     * Only ready changes the text; height is not used.
     */
    override fun onMove(height: Int, ready: Boolean) {
        stateTv.text = if (ready) "释放立即刷新" else "下拉刷新"
    }

    override fun onRefreshing() {
        stateTv.text = "正在刷新..."
    }

    override fun refreshComplete() {
        stateTv.text = "刷新完成"
    }
}
