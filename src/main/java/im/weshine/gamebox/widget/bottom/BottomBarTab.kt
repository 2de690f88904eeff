/*
 * A tab view that stacks a square 27dp icon above a bold label in a vertical LinearLayout.
 * BottomBar sets its index through setTabPosition and drives selection through setSelected.
 * setSelected recolours the label, using tab_main when selected and gray_4A otherwise. Index 0
 * selects itself when assigned, matching BottomBar's starting mCurrentPosition.
 */
package im.weshine.gamebox.widget.bottom

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import im.weshine.gamebox.R

class BottomBarTab : LinearLayout {

    constructor(context: Context, icon: Int, tabName: String) : this(context, null, icon, tabName)

    constructor(context: Context, attrs: AttributeSet?, icon: Int, tabName: String) : this(context, attrs, 0, icon, tabName)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, icon : Int, tabName: String) : super(context, attrs, defStyleAttr) {
        initView(context, icon, tabName)
    }

    /**
     * Stays -1 until BottomBar calls setTabPosition when adding the tab.
     */
    private var mTabPosition = -1

    private lateinit var mIcon: ImageView
    private lateinit var tv: TextView
    private var mContext: Context? = null

    private fun initView(context: Context, icon: Int, tabName: String) {
        this.orientation = VERTICAL
        mContext = context

        mIcon = ImageView(context)

        // 27dp converted to pixels for the current screen density; it is used for both sides, so
        // the icon box is square.
        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            27f, this.resources.displayMetrics).toInt()

        val params : LayoutParams = LayoutParams(width, width)
        params.gravity = Gravity.CENTER_HORIZONTAL

        // The padding is in raw pixels, not dp.
        mIcon.setPadding(0, 18, 0, 0)
        mIcon.setImageResource(icon)
        mIcon.layoutParams = params
        addView(mIcon)

        tv = TextView(context)
        tv.setTextColor(resources.getColor(R.color.gray_4A))
        tv.textSize = 10f
        tv.setPadding(0, 5, 0, 12)
        tv.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        // The span covers the whole text so the label is entirely bold; an empty name gives a
        // zero-length span.
        val span = SpannableString(tabName)
        val boldSpan = StyleSpan(Typeface.BOLD) // BOLD加粗
        span.setSpan(boldSpan, 0, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = span
        addView(tv)
    }

    /**
     * 设置Tab的位置
     *
     * @param position tab的位置索引
     */
    fun setTabPosition(position: Int) {
        mTabPosition = position
        // Only index 0 is selected here; other indexes leave the selection unchanged, so the first
        // added tab shows as selected.
        if (position == 0) {
            isSelected = true
        }
    }

    /**
     * The superclass call updates the view's selected state first; then the label colour follows
     * it.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        if (selected) {
            tv.setTextColor(this.resources.getColor(R.color.tab_main))
        } else {
            tv.setTextColor(this.resources.getColor(R.color.gray_4A))
        }
    }

    /**
     * 获取Tab的位置
     *
     * @return 位置
     */
    fun getTabPosition(): Int {
        return mTabPosition
    }


}
