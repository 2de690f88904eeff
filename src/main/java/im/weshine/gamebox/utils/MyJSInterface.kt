/*
 * Exposes methods that a WebView page can call from JavaScript, each taking a JSON string.
 * showQQChat reads the value field and opens an mqqwpa chat URI through the stored context. It
 * shows a toast when the JSON is malformed or starting the activity fails.
 */
package im.weshine.gamebox.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.webkit.JavascriptInterface

import im.weshine.kkbase.util.toast

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the context used to start activities and to show toasts.
 */
class MyJSInterface(private var mContext: Context) {


    @JavascriptInterface
    fun showWeb(json: String?) {
        try {
            val obj = JSONObject(json)
            val url = obj.optString("url")
            if (TextUtils.isEmpty(url)){

            }else{

            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun showQQChat(json: String?) {
        try {
            val obj = JSONObject(json)
            val url = obj.optString("value")
            val uri = "mqqwpa://im/chat?chat_type=wpa&uin=$url"
            mContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (e: JSONException) {
            e.printStackTrace()
            mContext.toast("位置异常")
        } catch (e: Exception) {
            mContext.toast("未安装手Q或安装的版本不支持")
        }
    }
}
