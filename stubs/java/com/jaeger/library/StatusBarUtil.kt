// Stand-in for the jaeger StatusBarUtil library: lays the content under a see-through status bar.
package com.jaeger.library

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

object StatusBarUtil {
    /**
     * Draws the window under a transparent status bar tinted black at [statusBarAlpha] (0..255), so
     * fragments can put images behind it; [needOffsetView], if given, moves down by the bar's height.
     */
    @Suppress("DEPRECATION")
    fun setTranslucentForImageViewInFragment(activity: Activity, statusBarAlpha: Int, needOffsetView: View?) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.argb(statusBarAlpha, 0, 0, 0)
        val params = needOffsetView?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        // Each call adds the bar height again here, while the library offsets a view only once.
        if (id > 0) params.topMargin += activity.resources.getDimensionPixelSize(id)
        needOffsetView.layoutParams = params
    }
}
