/*
 * A bottom navigation bar that puts equal-width tabs in one white horizontal row and tracks which
 * one is selected. Each added tab gets an index equal to the row's child count at that moment. Its
 * click listener compares that index with mCurrentPosition and either reports a reselection or
 * fires the selection callbacks, flips the selected flags and stores the new index. setCurrentItem
 * and state restore work through the same index, and SavedState carries it across recreation.
 * hide, show and toggle slide the whole bar down by its own height through translationY, waiting
 * for the first pre-draw if it has no height yet.
 */
package im.weshine.gamebox.widget.bottom

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.LinearLayout

import androidx.core.view.ViewCompat

class BottomBar : LinearLayout {
    /**
     * Duration of the slide in toggle, in milliseconds; it is converted to Long when handed to the
     * animator.
     */
    private val TRANSLATE_DURATION_MILLIS = 200

    constructor(context: Context) : super(context) {
        initView(context, null)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context, attrs)
    }

    /**
     * The row that actually holds the tabs; a child's index here is the tab position used by every
     * method of this class.
     */
    private lateinit var mTabLayout: LinearLayout
    /**
     * One shared params object with width 0 and weight 1, so each tab takes an equal share of the
     * row's width.
     */
    private lateinit var mTabParams: LinearLayout.LayoutParams
    private lateinit var itemTabs: MutableList<BottomBarTab>
    private val mInterpolator: Interpolator = AccelerateDecelerateInterpolator()
    /**
     * Holds the requested visibility; toggle updates it before any animation ends, so isVisible
     * reports the target state.
     */
    private var mVisible = true
    /**
     * Starts at 0, matching setTabPosition on both tab classes, which marks the tab at index 0 as
     * selected.
     */
    private var mCurrentPosition = 0

    /**
     * Builds the single horizontal row filling this view; tabs are later added to that row, not to
     * the bar itself.
     */
    private fun initView(context: Context, attrs: AttributeSet?) {
        this.orientation = VERTICAL
        itemTabs = ArrayList()
        mTabLayout = LinearLayout(context)
        mTabLayout.setBackgroundColor(Color.WHITE)
        mTabLayout.orientation = HORIZONTAL
        addView(mTabLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        mTabParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
        mTabParams.weight = 1f
    }

    /**
     * The position is taken from the child count before the tab is added, so tabs get 0, 1, 2 in
     * insertion order; returns this for chaining.
     */
    fun addItem(tab: BottomBarTab): BottomBar {
        tab.setOnClickListener {
            val position: Int = tab.getTabPosition()

            // Example: with tab 0 selected, clicking tab 2 calls onTabSelected(2, 0), selects tab
            // 2, calls onTabUnselected(0), deselects child 0 and sets mCurrentPosition to 2;
            // clicking tab 2 again only calls onTabReselected(2).
            if (mCurrentPosition == position) {
                // 当前已选中的Tab又被选中，回调mListener的onTabReselected。
                mListener.onTabReselected(position)
            } else {
                // Item被选中
                mListener.onTabSelected(position, mCurrentPosition)
                tab.isSelected = true

                // 前一个Item被反选
                mListener.onTabUnselected(mCurrentPosition)
                // The previous tab is looked up by index, which works because each tab's position
                // equals its child index in the row.
                val preTab: View = mTabLayout.getChildAt(mCurrentPosition)
                preTab.isSelected = false
                mCurrentPosition = position
            }
        }

        itemTabs.add(tab)
        tab.setTabPosition(mTabLayout.childCount)
        tab.layoutParams = mTabParams
        mTabLayout.addView(tab)
        return this
    }

    /**
     * Same click and position logic as the BottomBarTab overload, so both tab kinds can share one
     * row and one index sequence.
     */
    fun addItem(tab: BottomTextView): BottomBar {
        tab.setOnClickListener {
            val position: Int = tab.getTabPosition()

            if (mCurrentPosition == position) {
                // 当前已选中的Tab又被选中，回调mListener的onTabReselected。
                mListener.onTabReselected(position)
            } else {
                // Item被选中
                mListener.onTabSelected(position, mCurrentPosition)
                tab.isSelected = true

                // 前一个Item被反选
                mListener.onTabUnselected(mCurrentPosition)
                val preTab: View = mTabLayout.getChildAt(mCurrentPosition)
                preTab.isSelected = false
                mCurrentPosition = position
            }
        }

        tab.setTabPosition(mTabLayout.childCount)
        tab.layoutParams = mTabParams
        mTabLayout.addView(tab)
        return this
    }


    /**
     * When the selection changes, onTabSelected(new, previous) fires before
     * onTabUnselected(previous).
     */
    interface OnTabSelectedListener {
        fun onTabSelected(position: Int, prePosition: Int)
        fun onTabUnselected(position: Int)
        fun onTabReselected(position: Int)
    }

    /**
     * Being lateinit, it must be set through setOnTabSelectedListener before any tab is clicked,
     * or reading it throws.
     */
    private lateinit var mListener: OnTabSelectedListener

    /**
     * 设置Tab选中监听器
     */
    fun setOnTabSelectedListener(onTabSelectedListener: OnTabSelectedListener) {
        mListener = onTabSelectedListener
    }

    /**
     * 设置当前选中的Tab。
     */
    fun setCurrentItem(position: Int) {
        // The click is posted to run later on the UI thread, so this can be called right after
        // adding tabs; it goes through the tab's click listener, so the callbacks fire just as for
        // a tap, and position must be an existing child index.
        mTabLayout.post {
            mTabLayout.getChildAt(position).performClick()
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        // Saves the selected index next to the superclass state so the selection can come back
        // after recreation.
        return SavedState(super.onSaveInstanceState(), mCurrentPosition)
    }

    /**
     * 处理state，更新mCurrentPosition
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        val savedState = state as SavedState
        super.onRestoreInstanceState(savedState.getSuperState())

        // Restoring changes only the selected flags and calls no listener method; for example,
        // current 0 and saved 2 deselect child 0, select child 2 and set mCurrentPosition to 2.
        if (mCurrentPosition != savedState.getPosition()) {
            // state记录的当前位置与mCurrentPosition不一致，有可能此时mCurrentPosition的TabLayout未被选中。
            var currentTab: View = mTabLayout.getChildAt(mCurrentPosition)
            currentTab.isSelected = false
            currentTab = mTabLayout.getChildAt(savedState.getPosition())
            currentTab.isSelected = true
        }
        mCurrentPosition = savedState.getPosition()
    }


    fun hide() {
        hide(true)
    }

    fun show() {
        show(true)
    }

    /**
     * With force false, toggle does nothing when the bar is already in the requested state.
     */
    fun hide(anim: Boolean) {
        toggle(false, anim, false)
    }

    fun show(anim: Boolean) {
        toggle(true, anim, false)
    }

    fun isVisible(): Boolean {
        return mVisible
    }

    /**
     * force skips both the unchanged-state check and the wait for a non-zero height.
     */
    fun toggle(visible: Boolean, anim: Boolean, force: Boolean) {
        if (mVisible != visible || force) {
            mVisible = visible
            var height = height
            // Before layout the height is 0, so translating by it would hide nothing; toggle waits
            // for the first pre-draw and retries then, once the height is known.
            if (height == 0 && !force) {
                val vto = viewTreeObserver
                if (vto.isAlive) {
                    // 尚未完成布局，等到绘制前再执行
                    vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            val currentVto = viewTreeObserver
                            if (currentVto.isAlive) {
                                // The listener removes itself so the retry runs only once.
                                currentVto.removeOnPreDrawListener(this)
                            }
                            // force is true because mVisible was already updated above and would
                            // otherwise make the retry do nothing.
                            toggle(visible, anim, true)
                            return true
                        }
                    })
                    return
                }
            }
            // Example: hiding a 56-pixel-tall bar sets translationY to 56, which moves it fully
            // below its laid-out position.
            val translationY = if (visible) 0 else height
            if (anim) {
                animate().setInterpolator(mInterpolator).setDuration(TRANSLATE_DURATION_MILLIS.toLong())
                    .translationY(translationY.toFloat())
            } else {
                ViewCompat.setTranslationY(this, translationY.toFloat())
            }
        }
    }


    /**
     * The position is written after the super state and read back in that same order by the Parcel
     * constructor; the two orders must stay matched.
     */
    class SavedState : BaseSavedState {
        fun getPosition(): Int {
            return position
        }

        fun setPosition(position: Int) {
            this.position = position
        }

        private var position = 0

        constructor(source: Parcel) : super(source) {
            position = source.readInt()
        }

        constructor(superState: Parcelable?, position : Int) : super(superState) {
            this.position = position
        }

        override fun writeToParcel(out: Parcel?, flags: Int) {
            super.writeToParcel(out, flags)
            out!!.writeInt(position)
        }

        /**
         * The framework uses this creator to rebuild SavedState from a Parcel.
         */
        companion object CREATOR : Parcelable.Creator<SavedState> {
            override fun createFromParcel(parcel: Parcel): SavedState {
                return SavedState(parcel)
            }

            override fun newArray(size: Int): Array<SavedState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
