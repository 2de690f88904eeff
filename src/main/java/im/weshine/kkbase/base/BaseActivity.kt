/*
 * Gives activities a fixed startup sequence: onCreate inflates the layout from getLayoutId,
 * applies a light status bar, stores the activity as mInstance, then calls initData, initView and
 * requestData in that order. Subclasses supply the three abstract hooks and may override
 * requestData, which does nothing by default. Two statusBar overloads change system UI only when a
 * subclass calls them.
 */
package im.weshine.kkbase.base

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import im.weshine.kkbase.util.statusbar.StatusHelper

abstract class BaseActivity : AppCompatActivity() {

    lateinit var mInstance: Context
        protected set

    protected abstract fun getLayoutId(): Int
    protected abstract fun initView()
    protected abstract fun initData()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        StatusHelper.statusBarLightMode(this)
        // mInstance is set before the hooks run, so initData, initView and requestData can read
        // it; reading it any earlier throws because it is lateinit.
        mInstance = this
        initData()
        initView()
        requestData()
    }

    open fun requestData() {

    }

    open fun statusBar(fullScreen: Boolean) {
        // Below API 23 this overload changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window = window
            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            decorView.systemUiVisibility = option
            val mContentView = findViewById<ViewGroup>(Window.ID_ANDROID_CONTENT)
            val mChildView = mContentView.getChildAt(0)
            if (mChildView != null) {
                // Only the first child of the content frame is adjusted; with fullScreen true it
                // stops fitting system windows, so its content lies under the status bar.
                mChildView.fitsSystemWindows = !fullScreen
            }

        }
    }

    /**
     * 适配顶部刘海屏
     *
     * @param rootLayout 整个布局的父容器控件，比如（DrawerLayout，RelativeLayout等）
     */
    @SuppressLint("ObsoleteSdkInt")
    open fun statusBar(rootLayout: ViewGroup) {
        // The listener is only installed on API 28 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rootLayout.setOnApplyWindowInsetsListener { _, insets ->
                val cutout = insets.displayCutout
                if (cutout != null) {
                    val safeLeft = cutout.safeInsetLeft
                    val safeTop = cutout.safeInsetTop
                    val safeRight = cutout.safeInsetRight
                    val safeBottom = cutout.safeInsetBottom
                }
                // The listener returns the insets with their system window part consumed.
                insets.consumeSystemWindowInsets()
            }

        }
    }

}
