/*
 * Loads the user's profile and personal game list with two independent requests, each launched in
 * viewModelScope so it is cancelled when the ViewModel is cleared. Results go to the bean and
 * gameBean LiveData for observers, while errors go only to the callback passed to each call. The
 * methods share no state and can be called in either order.
 */
package im.weshine.gamebox.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import im.weshine.gamebox.model.PersonalGameBean
import im.weshine.gamebox.model.ProfileBean
import im.weshine.gamebox.net.RetrofitClient
import im.weshine.gamebox.net.http.Result
import im.weshine.gamebox.ui.viewmodel.base.BaseViewModel
import kotlinx.coroutines.launch

class PersonalViewModel : BaseViewModel() {
    val bean = MutableLiveData<ProfileBean>()
    val gameBean = MutableLiveData<PersonalGameBean>()

    fun requestProfile(fail: (msg: String) -> Unit) {
        viewModelScope.launch {
            when (val result = safeCall { execute(RetrofitClient.api.getProfile()) }) {
                is Result.Success -> {
                    bean.value = result.data
                }
                is Result.Error -> {
                    fail(result.exception.message ?: "未知错误")
                }
            }
        }
    }

    fun getGameList(fail: (msg: String) -> Unit) {
        viewModelScope.launch {
            when (val result = safeCall { execute(RetrofitClient.api.perGameList()) }) {
                is Result.Success -> {
                    gameBean.value = result.data
                }
                is Result.Error -> {
                    // Uses the same fallback text as requestProfile when the exception carries no
                    // message.
                    fail(result.exception.message ?: "未知错误")
                }
            }
        }
    }
}
