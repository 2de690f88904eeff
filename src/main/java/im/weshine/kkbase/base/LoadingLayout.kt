/*
 * Puts a FrameLayout in a view's place in its parent and switches the view, a page of grey
 * placeholder blocks and an error page. The wrap functions move the view inside, and the show
 * calls then choose which child is visible. The content page comes only from wrap. The error page
 * is built once and reused. Each showPlaceholder call replaces the placeholder page with a new
 * one. current survives hideAll, so showCurrentUI brings back the same page. beforeError lets the
 * retry button return to whatever the error page covered.
 */
package im.weshine.kkbase.base

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import me.samlss.broccoli.Broccoli

/**
 * Wraps a content view and switches between it, a grey placeholder page and an error page with a
 * retry button. Only one of the three is visible at a time.
 */
class LoadingLayout(context: Context) : FrameLayout(context) {

    /**
     * Set only by wrap; the placeholder and error pages are added later as children, so a
     * FrameLayout draws them over it.
     */
    private var contentView: View? = null
    private var placeholderView: View? = null
    private var errorView: View? = null
    private var errorTv: TextView? = null
    /**
     * The page last passed to show; hideAll leaves it alone so showCurrentUI can restore it.
     */
    private var current: View? = null
    /**
     * Updated only when the error page is not already current, so a second showError never makes
     * retry return to the error page itself.
     */
    private var beforeError: View? = null
    /**
     * Belongs to the latest placeholder page; replaced on each showPlaceholder call.
     */
    private var broccoli: Broccoli? = null
    private var retryListener: View.OnClickListener? = null

    companion object {
        /**
         * The first child of android.R.id.content is the root of the layout given to
         * setContentView.
         */
        fun wrap(activity: Activity): LoadingLayout =
            wrap(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))

        /**
         * requireView throws if the fragment has no view yet, so call this only after
         * onCreateView.
         */
        fun wrap(fragment: Fragment): LoadingLayout = wrap(fragment.requireView())

        // The view's place (index and layout params) in its parent goes to the LoadingLayout.
        fun wrap(view: View): LoadingLayout {
            val layout = LoadingLayout(view.context)
            // A view with no parent is only moved inside the layout; the caller must attach the
            // layout itself.
            val parent = view.parent as ViewGroup?
            if (parent != null) {
                val index = parent.indexOfChild(view)
                val params = view.layoutParams
                // A view can have only one parent, so it must leave before the layout takes the
                // same index and params; that keeps the sibling order.
                parent.removeViewAt(index)
                parent.addView(layout, index, params)
            }
            // The content fills the layout whatever its old params were, since those now belong to
            // the layout.
            layout.addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            layout.contentView = view
            layout.current = view
            return layout
        }
    }

    fun showContent() = show(contentView)

    fun showHomeLoading() {
        showPlaceholder(150, 4)
    }

    fun showGameListLoading() {
        showPlaceholder(0, 8)
    }

    fun showGameLoading(): Broccoli = showPlaceholder(180, 3)

    /**
     * This only clears Broccoli's blocks; the placeholder page stays current until another show
     * call.
     */
    fun cancelPlaceHolder() {
        broccoli?.removeAllPlaceholders()
    }

    /**
     * The first call builds the page; later calls only change the text and the page shown.
     */
    fun showError(message: String = "加载失败") {
        if (errorView == null) {
            val page = LinearLayout(context)
            page.orientation = LinearLayout.VERTICAL
            page.gravity = Gravity.CENTER
            page.setBackgroundColor(Color.WHITE)
            // A clickable page takes the touches, so taps do not reach the pages below it.
            page.isClickable = true
            val text = TextView(context)
            text.setTextColor(Color.parseColor("#646464"))
            page.addView(text)
            val retry = Button(context)
            retry.text = "重试"
            // Retry first brings back what the error covered (the list, or the placeholder page).
            retry.setOnClickListener {
                show(beforeError)
                retryListener?.onClick(it)
            }
            page.addView(retry)
            addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            errorTv = text
            errorView = page
        }
        errorTv?.text = message
        // Example: with the content showing, two showError calls in a row still leave beforeError
        // as the content.
        if (current != errorView) beforeError = current
        show(errorView)
    }

    /**
     * The listener runs after the retry button has already switched the page back.
     */
    fun setRetryListener(listener: View.OnClickListener) {
        retryListener = listener
    }

    fun hideAll() {
        visibility = View.GONE
    }

    fun showCurrentUI() {
        visibility = View.VISIBLE
        show(current)
    }

    /**
     * null views are skipped; passing null, for example an unset beforeError, hides every page.
     */
    private fun show(view: View?) {
        current = view
        listOfNotNull(contentView, placeholderView, errorView).forEach {
            it.visibility = if (it == view) View.VISIBLE else View.GONE
        }
    }

    // A page of grey blocks: an optional top block of topDp height, then rows of an icon and two lines.
    private fun showPlaceholder(topDp: Int, rows: Int): Broccoli {
        // Stops the old blocks and drops the old page, so at most one placeholder page is ever a
        // child.
        cancelPlaceHolder()
        placeholderView?.let { removeView(it) }
        val blocks = ArrayList<View>()
        // Each block gets 12dp right and bottom margins and is collected for Broccoli.
        fun block(parent: LinearLayout, width: Int, height: Int) {
            val view = View(context)
            val params = LinearLayout.LayoutParams(width, height)
            params.setMargins(0, 0, dp(12), dp(12))
            parent.addView(view, params)
            blocks.add(view)
        }
        val page = LinearLayout(context)
        page.orientation = LinearLayout.VERTICAL
        page.setBackgroundColor(Color.WHITE)
        // The 4dp right padding plus each block's 12dp right margin gives 16dp, the same as the
        // left edge.
        page.setPadding(dp(16), dp(16), dp(4), 0)
        if (topDp > 0) block(page, LayoutParams.MATCH_PARENT, dp(topDp))
        repeat(rows) {
            val row = LinearLayout(context)
            page.addView(row)
            block(row, dp(56), dp(56))
            val lines = LinearLayout(context)
            lines.orientation = LinearLayout.VERTICAL
            // Zero width with weight 1 gives the text column the width left after the 56dp icon
            // and its margin.
            row.addView(lines, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            block(lines, LayoutParams.MATCH_PARENT, dp(16))
            block(lines, dp(120), dp(16))
        }
        addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        placeholderView = page
        val placeholders = Broccoli().addPlaceholders(*blocks.toTypedArray())
        placeholders.show()
        broccoli = placeholders
        show(page)
        return placeholders
    }

    /**
     * Truncates: at density 2.75, 150dp gives 412.5 and becomes 412px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
