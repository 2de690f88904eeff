/*
 * Load-more footer for the list library, made of one TextView whose text follows the state
 * callbacks: reset, loading and no more.
 */
package im.weshine.gamebox.widget.recyclerview

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.github.jdsjlzx.interfaces.ILoadMoreFooter

/**
 * Load-more footer: one line of state text.
 */
class MyLoadingFooter(context: Context) : LinearLayout(context), ILoadMoreFooter {
    private val stateTv = TextView(context)

    init {
        stateTv.gravity = Gravity.CENTER
        stateTv.textSize = 13f
        // The row is 44 dp high, converted to pixels.
        addView(stateTv, LayoutParams(LayoutParams.MATCH_PARENT, (44 * resources.displayMetrics.density).toInt()))
        // Starts with the reset text, so the footer is never blank before the first callback.
        onReset()
    }

    override fun getFootView(): View = this

    override fun onReset() {
        stateTv.text = "上拉加载更多"
    }

    override fun onLoading() {
        stateTv.text = "正在加载..."
    }

    override fun onNoMore() {
        stateTv.text = "没有更多了"
    }
}
