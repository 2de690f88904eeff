/*
 * Builds its three children in code. The back text and the more text wrap their content, and the
 * title takes all remaining width through weight 1, so a long title cannot push the other two out.
 */
package im.weshine.gamebox.widget

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Title bar: a back arrow that finishes the Activity, the title (android:text in the layout, or
 * setTitle) and a "more" text that stays hidden until setMore.
 */
class TitleLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val titleTv = TextView(context)
    private val moreTv = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // 16 dp converted to pixels with the screen density, used as the side padding of the back
        // and more texts.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val backTv = TextView(context)
        backTv.text = "←"
        backTv.textSize = 20f
        backTv.setTextColor(Color.BLACK)
        backTv.setPadding(padding, 0, padding, 0)
        // Finishes only when the context is an Activity; with any other context the tap does
        // nothing.
        backTv.setOnClickListener { (context as? Activity)?.finish() }
        addView(backTv, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))

        // The raw attribute string is used as it stands, so a resource reference is not turned
        // into its text; attrs is null when the view is created in code.
        titleTv.text = attrs?.getAttributeValue("http://schemas.android.com/apk/res/android", "text")
        titleTv.textSize = 17f
        titleTv.setTextColor(Color.BLACK)
        titleTv.gravity = Gravity.CENTER
        addView(titleTv, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))

        moreTv.textSize = 15f
        moreTv.setTextColor(Color.BLACK)
        moreTv.gravity = Gravity.CENTER
        moreTv.setPadding(padding, 0, padding, 0)
        // INVISIBLE rather than GONE keeps the side padding in the row, so showing it later
        // changes the title's width only by the new text.
        moreTv.visibility = View.INVISIBLE
        addView(moreTv, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    fun setTitle(title: String?) {
        titleTv.text = title
    }

    /**
     * Each call replaces the text and the click action and shows the view; nothing hides it again.
     */
    fun setMore(text: String, click: () -> Unit) {
        moreTv.text = text
        moreTv.visibility = View.VISIBLE
        moreTv.setOnClickListener { click() }
    }
}
