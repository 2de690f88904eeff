/*
 * Sends a nickname change to the profile API in a coroutine and publishes the returned ProfileBean
 * through data; failures never touch data and are reported only through the caller's callback.
 */
package im.weshine.gamebox.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import im.weshine.gamebox.model.ProfileBean
import im.weshine.gamebox.net.RetrofitClient
import im.weshine.gamebox.net.http.Result
import im.weshine.gamebox.ui.viewmodel.base.BaseViewModel
import kotlinx.coroutines.launch
import im.weshine.kkbase.util.LogUtils

class NickNameViewModel : BaseViewModel() {
    val data = MutableLiveData<ProfileBean>()

    /**
     *  修改昵称
     */
    fun fixName(name: String, fail: (msg: String) -> Unit) {
        viewModelScope.launch {
            // The request body is a map with the single key "nickname", and the when branches on
            // the Result that safeCall returns.
            when (val result = safeCall { execute(RetrofitClient.api.fixProfile(hashMapOf("nickname" to name))) }) {
                is Result.Success -> {
                    LogUtils.e("success:${result.data}")
                    data.value = result.data
                }
                is Result.Error -> {
                    LogUtils.e("error:${result.exception.message}")
                    // If the exception has no message, a fixed fallback text is passed instead, so
                    // fail always receives a non-null string.
                    fail(result.exception.message ?: "未知错误")
                }
            }
        }
    }
}
