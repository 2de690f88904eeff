/*
 * Holds one Retrofit instance for the ping host and exposes PingService through it. The base URL
 * comes from the kk.ping.url system property and falls back to a fixed host. The OkHttp client
 * uses 10-second connect, read and write timeouts and runs PingInterceptor on every request.
 */
package im.weshine.gamebox.net

import im.weshine.gamebox.net.interceptor.PingInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object PingClient {

    private const val DEFAULT_TIMEOUT = 10L
    /**
     * Declared before init because Kotlin runs initializers in textual order, and init reads this
     * value.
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
     * The service proxy is created on first access and reused after that.
     */
    val api: PingService by lazy { create(PingService::class.java) }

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
                .addInterceptor(PingInterceptor())
                .build()

    }

    /**
     * The property is read only once, when the object is first initialised, so later changes have
     * no effect.
     */
    private fun getBaseKKUrl() = System.getProperty("kk.ping.url", "http://ping.sample-host.example/")
}
