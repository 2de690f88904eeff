/*
 * A single-TextView tab that shows its icon as a top compound drawable above a 12sp label. It
 * offers the same position and selection methods that BottomBar's second addItem relies on.
 * setSelected switches the text colour between tab_main and dark.
 */
package im.weshine.gamebox.widget.bottom

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity

import androidx.appcompat.widget.AppCompatTextView

import im.weshine.gamebox.R
import im.weshine.kkbase.util.LogUtils

class BottomTextView : AppCompatTextView {
    constructor(context: Context, ico: Int, itemName: String) : this(context, null, ico, itemName)
    constructor(context: Context, attrs: AttributeSet?, icon: Int, itemName: String) : this(context, attrs, 0, icon, itemName)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, icon: Int, itemName: String)
            : super(context, attrs, defStyleAttr) {
        initView(context, icon, itemName)
    }

    /**
     * Stays -1 until BottomBar calls setTabPosition.
     */
    private var mTabPosition = -1

    private fun initView(context: Context, icon: Int, itemName: String) {
        gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        // The padding is in raw pixels.
        setPadding(0, 8, 0, 8)

        text = itemName
        textSize = 12f
        // Starts unselected, in dark. setSelected switches it to the selected colour.
        setTextColor(resources.getColor(R.color.dark))

        // Resources.getDrawable throws Resources.NotFoundException if the id does not resolve.
        var tabIcon = resources.getDrawable(icon)
        LogUtils.e("tv height ${tabIcon.minimumHeight}")
        LogUtils.e("tv width ${tabIcon.minimumWidth}")
        // setCompoundDrawables draws a drawable at its current bounds, so this fixes the icon at
        // 30×30 pixels whatever its intrinsic size logged above.
        tabIcon.setBounds(0, 0, 30, 30)
        setCompoundDrawables(null, tabIcon, null, null)
    }

    /**
     * The superclass updates the selected state, then the label colour is switched to match.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        if (selected) {
            setTextColor(resources.getColor(R.color.tab_main))
        } else {
            setTextColor(resources.getColor(R.color.dark))
        }
    }

    /**
     * 设置Tab的位置
     *
     * @param position tab的位置索引
     */
    fun setTabPosition(position: Int) {
        mTabPosition = position
        // As in BottomBarTab, only index 0 selects itself, so the first tab starts out selected.
        if (position == 0) {
            isSelected = true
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
