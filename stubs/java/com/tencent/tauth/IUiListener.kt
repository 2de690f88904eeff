// Stand-in for the QQ sign-in SDK: the listener that receives a sign-in's answer.
package com.tencent.tauth

interface IUiListener {
    /** [response] is a JSONObject with access_token, openid and expires_in. */
    fun onComplete(response: Any?)
    fun onCancel()
    fun onError(error: UiError)
}
