/*
 * Outcome of a request: Success carries the data, Error the ResponseThrowable.
 */
package im.weshine.gamebox.net.http

import im.weshine.gamebox.net.ex.ExceptionHandle

sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: ExceptionHandle.ResponseThrowable) : Result<Nothing>()
}
