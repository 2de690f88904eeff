/*
 * Fetches the profile over the network in the view model's coroutine scope, posting success to
 * LiveData and errors to a callback.
 */
package im.weshine.gamebox.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import im.weshine.gamebox.model.ProfileBean
import im.weshine.gamebox.net.RetrofitClient
import im.weshine.gamebox.net.http.Result
import im.weshine.gamebox.ui.viewmodel.base.BaseViewModel

import kotlinx.coroutines.launch

class ProfileViewModel : BaseViewModel() {
    val dataBean = MutableLiveData<ProfileBean>()

    fun getProfile(fail:(String) -> Unit) {
        viewModelScope.launch {
            val result = safeCall {
                execute(RetrofitClient.api.getProfile())
            }
            if (result is Result.Success) {
                dataBean.value = result.data
            } else if(result is Result.Error){
                // Falls back to fixed text when the exception carries no message; any other result
                // type is ignored.
                fail(result.exception.message ?: "未知错误")
            }
        }
    }
}
