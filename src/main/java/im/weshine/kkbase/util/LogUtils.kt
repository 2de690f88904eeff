/*
 * Builds log tags from the caller's class, method and line, but every log method has an empty
 * body, so generateTag is never reached.
 */
package im.weshine.kkbase.util

import android.text.TextUtils

object LogUtils {
    var customTag = "KK_Log"

    private fun generateTag(): String {
        // Index 2 skips generateTag and the log method, naming the code that called the log
        // method.
        val caller = Throwable().stackTrace[2]
        val className = caller.className
        val callerClazzName = className.substring(className.lastIndexOf(".") + 1)
        val tag = String.format("%s.%s(L:%d)", callerClazzName, caller.methodName, caller.lineNumber)

        return if (TextUtils.isEmpty(customTag)) tag else "$customTag:$tag"
    }

    // Log output is disabled; the methods below discard their content.
    fun d(content: String) {
    }

    fun e(content: String) {
    }

    fun i(content: String) {
    }

    fun v(content: String) {
    }

    fun w(content: String) {
    }

}
