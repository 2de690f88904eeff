package im.weshine.gamebox.push.net

import im.weshine.kkbase.constant.Constants

/**
 * Envelope of the push service: its error text travels in desc.
 */
data class PushResponse<T>(val code: Int, val desc: String, val data: T) {

    /**
     * Uses the same CODE_SUCCESS as BaseResponse. On failure, show desc.
     */
    fun isOk() = code == Constants.CODE_SUCCESS
}
