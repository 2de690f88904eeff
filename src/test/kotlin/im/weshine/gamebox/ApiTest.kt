/*
 * Robolectric tests of the network layer against the server at TestApp.baseUrl. They cover
 * view-model calls end to end, the request signing done by SignInterceptor, how ExceptionHandle
 * turns throwables into messages, and how BaseViewModel.execute reads response codes. Each test
 * starts from TestApp.reset. Results that arrive asynchronously are waited for with
 * TestApp.idleUntil and a condition.
 */
package im.weshine.gamebox

import com.google.gson.Gson
import com.google.gson.JsonParser
import im.weshine.gamebox.net.ex.ExceptionHandle
import im.weshine.gamebox.net.http.BaseResponse
import im.weshine.gamebox.net.http.Result
import im.weshine.gamebox.net.interceptor.SignInterceptor
import im.weshine.gamebox.observer.LoginStatus
import im.weshine.gamebox.ui.viewmodel.MiniViewModel
import im.weshine.gamebox.ui.viewmodel.NickNameViewModel
import im.weshine.gamebox.ui.viewmodel.ProfileViewModel
import im.weshine.gamebox.ui.viewmodel.base.BaseViewModel
import im.weshine.gamebox.utils.SPUtils
import im.weshine.gamebox.utils.addParam
import im.weshine.gamebox.utils.pingParam
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import stubserver.StubServer
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * The Robolectric runner provides Android framework classes on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * Runs before every test, so login and server state from one test do not carry into the next.
     */
    @Before
    fun reset() = TestApp.reset()

    @Test
    fun viewModelCallsAreSignedAndAcceptedPingsCarryDeviceParamsAndNoServerMeansCheckNetwork() {
        // The profile calls below need a logged-in user.
        TestApp.login("13800000013")
        // The space, '+' and '&' must be escaped in a form body; getting the same name back from
        // the server shows they arrive unchanged.
        val name = "新 名+字&1"
        val nick = NickNameViewModel()
        // The error callback throws, so any failed call fails the test.
        nick.fixName(name) { throw AssertionError(it) } // POST form
        TestApp.idleUntil("the renamed profile") { nick.data.value != null }
        assertEquals(name, nick.data.value!!.nickname)
        var refused: String? = null
        // A blank name is refused with the message below and gives no profile.
        nick.fixName(" ") { refused = it }
        TestApp.idleUntil("the refusal") { refused != null }
        assertEquals("昵称不能为空", refused)
        val profile = ProfileViewModel()
        profile.getProfile { throw AssertionError(it) } // GET, the session known by access_token
        TestApp.idleUntil("the profile") { profile.dataBean.value != null }
        assertEquals(name, profile.dataBean.value!!.nickname)

        MiniViewModel().pingMiniClick("301", "小游戏")
        TestApp.idleUntil("the click ping") { StubServer.pings.any { it.path == "/gm_miniitem_view.gif" } }
        val ping = StubServer.pings.single { it.path == "/gm_miniitem_view.gif" }
        // Exactly pingParam's keys plus gameid and gamename are sent, nothing more.
        assertEquals(pingParam().keys + setOf("gameid", "gamename"), ping.params.keys)
        assertEquals(SPUtils.getUid(), ping.params["uid"])

        // The port is kept so the server can be restarted where TestApp.baseUrl still points.
        val port = HttpUrl.parse(TestApp.baseUrl)!!.port()
        // With no server the connection fails, which maps to the check-network message.
        StubServer.stop()
        try {
            var failed: String? = null
            ProfileViewModel().getProfile { failed = it }
            TestApp.idleUntil("the failure") { failed != null }
            assertEquals("请检查您的网络", failed)
        } finally {
            StubServer.start(port)
        }
    }

    @Test
    fun signCoversQueryAndFormAndAChangedParamIsRefused() {
        // Identity at first; later replaced to change a request after it has been signed.
        var change: (Request) -> Request = { it }
        lateinit var signed: Request
        // SignInterceptor runs first, so the recorder sees the signed request, and change alters
        // it only after the sign was computed.
        val client = OkHttpClient.Builder().addInterceptor(SignInterceptor())
            .addInterceptor { chain -> signed = chain.request(); chain.proceed(change(signed)) }.build()
        // Reads the "message" field of the server's JSON reply.
        fun message(request: Request) =
            JsonParser().parse(client.newCall(request).execute().body()!!.string()).asJsonObject["message"].asString

        // A repeated phone key and escaped '+', '&', '=' and non-ASCII text check that the sign
        // covers duplicate and decoded values.
        val get = Request.Builder().url(TestApp.baseUrl + "v1.0/user/code?type=1&phone=13800000013&phone=a+b%26c%3D中").build()
        assertEquals("ok", message(get))
        // The shared params from addParam and the sign are added to the query.
        assertTrue(signed.url().queryParameterNames().containsAll(addParam().keys + "sign"))
        // The same values as form fields; FormBody escapes them itself.
        val form = FormBody.Builder().add("type", "1").add("phone", "13800000013").add("phone", "a+b &c=中").build()
        val post = Request.Builder().url(TestApp.baseUrl + "v1.0/user/code").post(form).build()
        assertEquals("ok", message(post))
        val fields = signed.body() as FormBody
        assertTrue((0 until fields.size()).map { fields.name(it) }.containsAll(addParam().keys + "sign"))

        // Changing type after signing must make the server answer "sign error".
        change = { it.newBuilder().url(it.url().newBuilder().setQueryParameter("type", "2").build()).build() }
        assertEquals("sign error", message(get))
        // Copies every field in order and changes only type.
        change = {
            val body = it.body() as FormBody
            val tampered = FormBody.Builder()
            for (i in 0 until body.size()) tampered.add(body.name(i), if (body.name(i) == "type") "2" else body.value(i))
            it.newBuilder().post(tampered.build()).build()
        }
        assertEquals("sign error", message(post))
    }

    @Test
    fun exceptionHandleMapsEachKindOfFailure() {
        // what Gson throws for a page that isn't JSON and for a field of the wrong type
        val parse = listOf("<html>", "{\"code\":\"x\"}")
            .map { runCatching { Gson().getAdapter(BaseResponse::class.java).fromJson(it) }.exceptionOrNull()!! }
        // Each throwable is paired with its expected message; for example, an HTTP 500 maps to
        // 网络错误.
        val cases = listOf(ConnectException(), UnknownHostException(), SocketTimeoutException()).map { it to "请检查您的网络" } +
            (HttpException(Response.error<Any>(500, ResponseBody.create(null, ""))) to "网络错误") +
            (parse + JSONException("x")).map { it to "解析错误" } +
            (IllegalStateException() to "未知错误")
        for ((e, text) in cases) {
            val r = ExceptionHandle.handleException(e)
            // e.toString() is the assertion message, so a failure names its case.
            assertEquals(e.toString(), text, r.message)
            // The original throwable must be kept as the cause, the same object.
            assertSame(e, r.cause)
        }
    }

    @Test
    fun executeGivesDataOrLogsOutOnExpiryOrTheServerMessage(): Unit = runBlocking {
        TestApp.login("13800000013")
        val vm = BaseViewModel()
        // Code 200 gives Success with the data.
        assertEquals(Result.Success("d"), vm.execute(BaseResponse(200, "ok", "d")))
        // Any other code becomes error 601 with the server's message, and the user stays logged
        // in.
        val other = (vm.execute(BaseResponse(2, "昵称不能为空", "")) as Result.Error).exception
        assertEquals(601 to "昵称不能为空", other.code to other.message)
        assertTrue(SPUtils.hasLogin())
        // 100099 keeps its code and logs the user out: the flag, the LiveData and the stored token
        // are all cleared.
        val expired = (vm.execute(BaseResponse(100099, "登录已过期", "")) as Result.Error).exception
        assertEquals(100099 to "登录已过期", expired.code to expired.message)
        assertFalse(SPUtils.hasLogin())
        assertEquals(false, LoginStatus.hasLogin.value)
        assertEquals("", SPUtils.getString("token", ""))
    }
}
