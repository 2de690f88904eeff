package im.weshine.gamebox.net.interceptor

import im.weshine.gamebox.utils.pingParam
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Appends the device and user params of pingParam to every ping as query params.
 */
class PingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url().newBuilder()
        // addQueryParameter appends rather than sets, so a name already in the url appears twice.
        pingParam().forEach { (key, value) -> url.addQueryParameter(key, "$value") }
        return chain.proceed(request.newBuilder().url(url.build()).build())
    }
}
