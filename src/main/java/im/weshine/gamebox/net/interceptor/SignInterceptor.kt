package im.weshine.gamebox.net.interceptor

import im.weshine.gamebox.utils.addParam
import im.weshine.gamebox.utils.kkSign
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the common params and their sign: as form fields to a form body, as query params otherwise.
 * The sign covers every param of that place; a repeated name counts with its first value.
 */
class SignInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val common = addParam()
        val params = HashMap<String, Any>()
        val body = request.body()
        val newRequest = if (body is FormBody) {
            val form = FormBody.Builder()
            for (i in 0 until body.size()) {
                form.add(body.name(i), body.value(i))
                // getOrPut keeps the first value of a repeated name and ignores the later ones.
                params.getOrPut(body.name(i)) { body.value(i) }
            }
            common.forEach { (key, value) ->
                form.add(key, "$value")
                params.getOrPut(key) { "$value" }
            }
            // sign is added after every other field and is never put in params, so it is not part
            // of its own input.
            form.add("sign", kkSign(params))
            request.newBuilder().method(request.method(), form.build()).build()
        } else {
            val url = request.url().newBuilder()
            common.forEach { (key, value) -> url.addQueryParameter(key, "$value") }
            // Built with the common params first, so the sign covers them as well as the caller's
            // query params.
            val withCommon = url.build()
            for (i in 0 until withCommon.querySize()) {
                // A name without a value, as in "?a", signs as an empty string.
                params.getOrPut(withCommon.queryParameterName(i)) { withCommon.queryParameterValue(i) ?: "" }
            }
            url.addQueryParameter("sign", kkSign(params))
            request.newBuilder().url(url.build()).build()
        }
        return chain.proceed(newRequest)
    }
}
