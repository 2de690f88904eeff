/*
 * Listens to every global layout of the decor view and compares the visible frame height with the
 * last settled height. A drop of more than 200 px counts as the keyboard opening, a rise of more
 * than 200 px as it closing, and the new height then becomes the baseline.
 */
package im.weshine.gamebox.utils

import android.app.Activity
import android.graphics.Rect

/**
 * Reports the soft keyboard opening and closing from changes in the window's visible height.
 */
class SoftKeyBoardListener(activity: Activity) {

    private val rootView = activity.window.decorView
    private var visibleHeight = 0
    private var listener: OnSoftKeyBoardChangeListener? = null

    init {
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect()
            rootView.getWindowVisibleDisplayFrame(rect)
            val height = rect.height()
            when {
                // The first layout only records the baseline.
                visibleHeight == 0 -> visibleHeight = height
                // Example: going from 1800 to 1000 px reports keyBoardShow(800); changes of 200 px
                // or less are ignored and keep the old baseline.
                visibleHeight - height > 200 -> {
                    listener?.keyBoardShow(visibleHeight - height)
                    visibleHeight = height
                }
                height - visibleHeight > 200 -> {
                    listener?.keyBoardHide(height - visibleHeight)
                    visibleHeight = height
                }
            }
        }
    }

    interface OnSoftKeyBoardChangeListener {
        fun keyBoardShow(height: Int)
        fun keyBoardHide(height: Int)
    }

    companion object {
        /**
         * The registered layout listener keeps the instance alive, so nothing holds it; each call
         * adds one more listener.
         */
        fun setListener(activity: Activity, listener: OnSoftKeyBoardChangeListener) {
            SoftKeyBoardListener(activity).listener = listener
        }
    }
}
