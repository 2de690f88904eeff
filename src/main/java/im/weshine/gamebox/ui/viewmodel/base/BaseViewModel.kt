/*
 * Base ViewModel that turns network calls and server responses into Result values. safeCall wraps
 * a suspending call and maps any thrown exception to an error. execute and pushExecute map a
 * response that has already arrived to Success or Error according to its own status checks.
 * execute also logs the user out when the server reports expiry.
 */
package im.weshine.gamebox.ui.viewmodel.base

import androidx.lifecycle.ViewModel
import im.weshine.gamebox.net.ex.ExceptionHandle
import im.weshine.gamebox.net.http.BaseResponse
import im.weshine.gamebox.net.http.Result
import im.weshine.gamebox.observer.LoginStatus
import im.weshine.gamebox.push.net.PushResponse
import im.weshine.gamebox.widget.dialog.LoadingDialog
import im.weshine.kkbase.constant.Constants
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope

open class BaseViewModel : ViewModel() {

    private val loadView = LoadingDialog()

    /**
     * Turns any Exception thrown by the call into a Result.Error through ExceptionHandle, so
     * callers only ever get a Result back; a cancelled call stays cancelled and returns nothing.
     */
    suspend fun <T : Any> safeCall(call: suspend () -> Result<T>): Result<T> {
        return try {
            call()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.Error(ExceptionHandle.handleException(e))
        }
    }

    /**
     * Checks isOk before isExpired. An ok response yields Success with its data, an expired one
     * yields Error with Constants.CODE_EXPIRED, and any other response yields Error with code 601
     * and the server message.
     */
    suspend fun <T : Any> execute(
        response: BaseResponse<T>
    ): Result<T> = coroutineScope {
        when {
            response.isOk() -> {
                Result.Success(response.data)
            }
            response.isExpired() -> {
                // The logout is a side effect that runs before the Error is returned, so the
                // caller receives the Error and is already logged out.
                LoginStatus.loginOut()
                Result.Error(ExceptionHandle.ResponseThrowable(Exception(response.message),
                    Constants.CODE_EXPIRED))
            }
            else -> {
                Result.Error(ExceptionHandle.ResponseThrowable(Exception(response.message),
                    601))
            }
        }

    }

    /**
     * Does the same mapping for PushResponse, but with no expiry check. The error text comes from
     * desc instead of message, and every failure uses code 601.
     */
    suspend fun <T : Any> pushExecute(response: PushResponse<T>): Result<T> = coroutineScope {
        if (response.isOk()) {
            Result.Success(response.data)
        } else {
            Result.Error(
                ExceptionHandle.ResponseThrowable(Exception(response.desc),
                    601)
            )
        }
    }

    fun onPreRequest(show: Boolean) = -1

}
