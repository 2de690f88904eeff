package im.weshine.kkbase.util.statusbar

import android.app.Activity
import android.os.Build
import android.view.View

object StatusHelper {

    // Dark status bar icons on a light background; needs API 23.
    fun statusBarLightMode(activity: Activity) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23; below that nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = activity.window.decorView
            // OR keeps the flags already set on the decor view.
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
}
