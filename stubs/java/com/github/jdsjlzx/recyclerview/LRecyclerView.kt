// Stand-in for the LRecyclerView library: a RecyclerView with a pull-to-refresh header and a load-more footer.
package com.github.jdsjlzx.recyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.github.jdsjlzx.interfaces.ILoadMoreFooter
import com.github.jdsjlzx.interfaces.IRefreshHeader
import com.github.jdsjlzx.interfaces.OnLoadMoreListener
import com.github.jdsjlzx.interfaces.OnRefreshListener

/**
 * Pulling down at the top opens the header by the finger's travel; letting go with it opened
 * beyond its refresh height refreshes. Scrolling down to the end loads more, unless no more is set.
 * Give it an [LRecyclerViewAdapter] so the header and footer rows show.
 */
class LRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    private var header: IRefreshHeader? = null
    private var footer: ILoadMoreFooter? = null
    private var footerShownIdle = false
    private var refreshListener: OnRefreshListener? = null
    private var loadMoreListener: OnLoadMoreListener? = null
    private var refreshing = false
    private var loadingMore = false
    private var noMore = false
    private var lastY = -1f
    private var pulled = 0f

    fun setRefreshHeader(header: IRefreshHeader) {
        this.header = header
        setRowHeight(header.getHeaderView(), 0)
        (adapter as? LRecyclerViewAdapter)?.setParts(header.getHeaderView(), footer?.getFootView())
    }

    /** [showWhenIdle] false keeps the footer closed unless it is loading or showing no more. */
    fun setLoadMoreFooter(footer: ILoadMoreFooter, showWhenIdle: Boolean) {
        this.footer = footer
        footerShownIdle = showWhenIdle
        showFooterState()
        (adapter as? LRecyclerViewAdapter)?.setParts(header?.getHeaderView(), footer.getFootView())
    }

    fun setOnRefreshListener(listener: OnRefreshListener) {
        refreshListener = listener
    }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener) {
        loadMoreListener = listener
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        (adapter as? LRecyclerViewAdapter)?.setParts(header?.getHeaderView(), footer?.getFootView())
        super.setAdapter(adapter)
    }

    /** Refreshes as a pull would: shows the refreshing header and calls the refresh listener. */
    fun refresh() {
        if (refreshing) return
        scrollToPosition(0)
        startRefresh()
    }

    /** Ends a running refresh and a running load-more. [pageSize]: the caller's page size. */
    fun refreshComplete(pageSize: Int) {
        if (refreshing) {
            refreshing = false
            header?.let {
                it.refreshComplete()
                setRowHeight(it.getHeaderView(), 0)
            }
        }
        if (loadingMore) {
            loadingMore = false
            showFooterState()
        }
    }

    /** true: the footer says there is no more, and scrolling to the end loads nothing. */
    fun setNoMore(noMore: Boolean) {
        this.noMore = noMore
        loadingMore = false
        showFooterState()
    }

    private fun startRefresh() {
        refreshing = true
        noMore = false
        loadingMore = false
        showFooterState()
        header?.let {
            it.onRefreshing()
            setRowHeight(it.getHeaderView(), it.getRefreshHeight())
        }
        refreshListener?.onRefresh()
    }

    private fun showFooterState() {
        val f = footer ?: return
        when {
            noMore -> f.onNoMore()
            loadingMore -> f.onLoading()
            else -> f.onReset()
        }
        val shown = noMore || loadingMore || footerShownIdle
        setRowHeight(f.getFootView(), if (shown) ViewGroup.LayoutParams.WRAP_CONTENT else 0)
    }

    private fun setRowHeight(view: View, height: Int) {
        val params = view.layoutParams as? LayoutParams
            ?: LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        params.height = height
        view.layoutParams = params
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) lastY = e.rawY
        return super.onInterceptTouchEvent(e)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val h = header
        if (h == null || refreshing || refreshListener == null) return super.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastY = e.rawY
            MotionEvent.ACTION_MOVE -> {
                if (lastY == -1f) lastY = e.rawY
                val dy = e.rawY - lastY
                lastY = e.rawY
                if (atTop() && (dy > 0 || pulled > 0)) {
                    // A closed header row may not be laid out: bring it in as the pull starts.
                    if (pulled == 0f) scrollToPosition(0)
                    pulled = maxOf(0f, pulled + dy)
                    setRowHeight(h.getHeaderView(), pulled.toInt())
                    h.onMove(pulled.toInt(), pulled > h.getRefreshHeight())
                    if (pulled > 0) return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                lastY = -1f
                val wasPulled = pulled
                pulled = 0f
                if (wasPulled > h.getRefreshHeight()) startRefresh()
                else if (wasPulled > 0) setRowHeight(h.getHeaderView(), 0)
            }
        }
        return super.onTouchEvent(e)
    }

    /** The first row shown is the header or the first item, at the list's top edge. */
    private fun atTop(): Boolean {
        val first = getChildAt(0) ?: return true
        return getChildAdapterPosition(first) <= 1 && first.top >= paddingTop
    }

    /** The last row shown is the footer or the last item, at the list's bottom edge. */
    private fun atEnd(): Boolean {
        val last = getChildAt(childCount - 1) ?: return false
        val count = adapter?.itemCount ?: 0
        return getChildAdapterPosition(last) >= count - 2 && last.bottom <= height - paddingBottom
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        val listener = loadMoreListener ?: return
        if (dy > 0 && atEnd() && !refreshing && !loadingMore && !noMore) {
            loadingMore = true
            showFooterState()
            listener.onLoadMore()
        }
    }
}
