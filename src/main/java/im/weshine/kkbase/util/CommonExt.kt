package im.weshine.kkbase.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat

/**
 * 屏幕宽度
 */
val Context.screenWidth: Int
    get() = this.resources.displayMetrics.widthPixels

/**
 * 屏幕高度
 */
val Context.screenHeight: Int
    get() = this.resources.displayMetrics.heightPixels

/**
 * dp转px.
 */
fun Context.dp2px(dp: Int): Int {
    val scale = resources.displayMetrics.density
    // Adding 0.5 before truncating rounds to nearest for non-negative input: 10dp at density 2.75
    // gives 27.5 + 0.5 = 28px.
    return (dp * scale + 0.5f).toInt()
}

/**
 * px转dp.
 */
fun Context.px2dp(px: Int): Int {
    val scale = resources.displayMetrics.density
    // Same rounding in reverse: 28px at density 2.75 gives about 10.18 + 0.5, truncated to 10dp.
    return (px / scale + 0.5f).toInt()
}

/**
 * dp转px.
 */
fun View.dp2px(dp: Int): Int {
    val scale = resources.displayMetrics.density
    return (dp * scale + 0.5f).toInt()
}

/**
 * px转dp.
 */
fun View.px2dp(px: Int): Int {
    val scale = resources.displayMetrics.density
    return (px / scale + 0.5f).toInt()
}

/**
 * Looks up the clipboard service and places a plain-text clip on it.
 *
 * @param text the text for the clip
 * @param label user-visible label for the text (defaults to "KTX")
 */
fun Context.copyToClipboard(text: String, label: String = "KTX") {
    // The service lookup may return null; then nothing is copied.
    val cm = ContextCompat.getSystemService(this, ClipboardManager::class.java)
    val clip = ClipData.newPlainText(label, text)
    cm?.setPrimaryClip(clip)
}

/**
 * Throws ClassCastException if the service returned is not an InputMethodManager, and fails on
 * null.
 */
fun isShowInput(context: Context, edt: EditText): Boolean {
    return (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isActive(edt)
}
