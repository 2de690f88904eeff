package im.weshine.gamebox.net.http

import im.weshine.kkbase.constant.Constants

/**
 * The server's envelope: code, user-facing message and the payload.
 */
data class BaseResponse<T>(val code: Int, val message: String, val data: T) {

    fun isOk() = code == Constants.CODE_SUCCESS

    /**
     * A code can be neither ok nor expired; then both return false.
     */
    fun isExpired() = code == Constants.CODE_EXPIRED
}
