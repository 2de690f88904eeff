/*
 * Holds one Retrofit instance for the main API host and exposes ApiService through it. The base
 * URL comes from the kk.api.url system property and falls back to a fixed HTTPS host. The OkHttp
 * client uses 30-second connect, read and write timeouts and runs SignInterceptor on every request
 * before it is sent.
 */
package im.weshine.gamebox.net

import im.weshine.gamebox.net.interceptor.SignInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {

    private const val DEFAULT_TIMEOUT = 30L
    /**
     * Must stay above init, because initializers run in textual order and init passes this value
     * to baseUrl().
     */
    private val baseUrl: String = getBaseKKUrl()
    private var retrofit: Retrofit

    init {
        val client = okHttpClientHeader()
        retrofit = Retrofit.Builder().client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(baseUrl)
            .build()

    }

    /**
     * The service proxy is built lazily and cached, so every caller shares one ApiService
     * instance.
     */
    val api: ApiService by lazy { create(ApiService::class.java) }

    // 用于创建retrofit.create
    fun <T> create(service: Class<T>): T {
        return retrofit.create(service)
    }

    /**
     * okHttp初始化 并附带拦截器
     */
    private fun okHttpClientHeader(): OkHttpClient {
        return OkHttpClient.Builder().connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(SignInterceptor())
            .build()

    }

    /**
     * The property is read once, during object initialisation, so changing it later does not
     * change the host.
     */
    private fun getBaseKKUrl(): String = System.getProperty("kk.api.url", "https://api.sample-host.example/")
}
