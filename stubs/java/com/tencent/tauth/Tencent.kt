// Stand-in for the QQ sign-in SDK (Tencent): signs in on the device with a token and openid it generates.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.UUID

class Tencent private constructor(private val appId: String, context: Context) {
    private val prefs = context.getSharedPreferences("tauth", Context.MODE_PRIVATE)
    private var accessToken: String? = null
    private var expiresAt = 0L

    val isSessionValid: Boolean
        get() = accessToken != null && System.currentTimeMillis() < expiresAt

    /** No QQ app is needed: the stand-in signs in itself. */
    fun isSupportSSOLogin(activity: Activity): Boolean = true

    fun logout(context: Context) {
        accessToken = null
        expiresAt = 0L
    }

    /**
     * Starts a new session and answers [listener] on the main thread with its access_token, the
     * app's openid on this device (kept across sessions) and expires_in (seconds).
     */
    fun login(activity: Activity, scope: String, listener: IUiListener): Int {
        // The scope is ignored here, while the QQ SDK asks the user to grant it through the QQ app
        // or a web page.
        val openId = prefs.getString(appId, null)
            ?: newId().also { prefs.edit().putString(appId, it).apply() }
        val token = newId()
        accessToken = token
        expiresAt = System.currentTimeMillis() + EXPIRES_IN * 1000
        val response = JSONObject()
            .put("ret", 0)
            .put("openid", openId)
            .put("access_token", token)
            .put("expires_in", EXPIRES_IN)
        Handler(Looper.getMainLooper()).post { listener.onComplete(response) }
        return 0
    }

    private fun newId() = UUID.randomUUID().toString().replace("-", "").uppercase()

    companion object {
        private const val EXPIRES_IN = 7776000L
        private const val KEY_RESPONSE = "key_response"

        fun createInstance(appId: String, context: Context): Tencent = Tencent(appId, context)

        /** Hands a sign-in result that came back as an activity result to [listener]. */
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener): Boolean {
            val response = data?.getStringExtra(KEY_RESPONSE)
            when {
                resultCode == Activity.RESULT_CANCELED -> listener.onCancel()
                response == null -> listener.onError(UiError(-6, "no sign-in result", null))
                else -> listener.onComplete(JSONObject(response))
            }
            return true
        }
    }
}
