package im.weshine.kkbase.util

import android.content.Context
import android.widget.Toast

/**
 * One shared Toast, so repeated calls replace the text instead of queueing new toasts; it keeps
 * the application's Context, so no screen is kept.
 */
var mToast: Toast? = null

fun Context.showOnlyToast(content: String) {
    if (mToast == null) {
        mToast = Toast.makeText(applicationContext, content, Toast.LENGTH_SHORT)
    } else {
        mToast?.setText(content)
        // Resets duration each time, so a reused toast is always short.
        mToast?.duration = Toast.LENGTH_SHORT
    }
    mToast?.show()
}

/**
 * Context.toast
 */
fun Context.toast(content: String, duration: Int = Toast.LENGTH_SHORT) {
    // Creates a new Toast per call, so calls in quick succession queue up.
    Toast.makeText(this, content, duration).show()
}

/**
 * Context.toast
 * @param id String resource id
 */

fun Context.toast(id: Int, duration: Int = Toast.LENGTH_SHORT) = this.toast(getString(id), duration)

fun Context.longToast(content: String) = this.toast(content, Toast.LENGTH_LONG)

fun Context.longToast(id: Int) = this.toast(id, Toast.LENGTH_LONG)

/**
 * Any.toast
 */

fun Any.toast(context: Context, content: String, duration: Int = Toast.LENGTH_SHORT) = context.toast(content, duration)

fun Any.toast(context: Context, id: Int, duration: Int = Toast.LENGTH_SHORT) = context.toast(id, duration)

fun Any.longToast(context: Context, content: String) = context.longToast(content)

fun Any.longToast(context: Context, id: Int) = context.longToast(id)
