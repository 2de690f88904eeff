package im.weshine.gamebox.net.ex

import android.net.ParseException
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import org.json.JSONException
import retrofit2.HttpException
import java.io.IOException

/**
 * Turns whatever a request threw into a ResponseThrowable whose message is fit for the user.
 */
object ExceptionHandle {

    /**
     * Client-side codes carried in ResponseThrowable.code, one for each branch of handleException.
     */
    const val UNKNOWN = 1000
    const val PARSE_ERROR = 1001
    const val NETWORK_ERROR = 1002
    const val HTTP_ERROR = 1003

    fun handleException(e: Throwable): ResponseThrowable = when (e) {
        is HttpException -> ResponseThrowable(e, HTTP_ERROR, "网络错误")
        // MalformedJsonException is an IOException, so parse errors are checked first.
        is JsonParseException, is JSONException, is MalformedJsonException, is ParseException ->
            ResponseThrowable(e, PARSE_ERROR, "解析错误")
        // ConnectException, UnknownHostException, SocketTimeoutException and other I/O failures.
        is IOException -> ResponseThrowable(e, NETWORK_ERROR, "请检查您的网络")
        else -> ResponseThrowable(e, UNKNOWN, "未知错误")
    }

    /**
     * Keeps the original exception as its cause, so logs still show the real stack. message
     * defaults to the cause's message.
     */
    class ResponseThrowable(
        throwable: Throwable,
        val code: Int,
        override val message: String? = throwable.message
    ) : Exception(throwable)
}
