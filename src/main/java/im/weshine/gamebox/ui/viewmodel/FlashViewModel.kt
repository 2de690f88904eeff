/*
 * Requests a flash URL from the API and publishes it through url, reporting failures to the
 * caller's callback.
 */
package im.weshine.gamebox.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import im.weshine.gamebox.net.RetrofitClient
import im.weshine.gamebox.net.http.Result
import im.weshine.gamebox.ui.viewmodel.base.BaseViewModel
import im.weshine.kkbase.util.LogUtils
import kotlinx.coroutines.launch

class FlashViewModel:BaseViewModel() {
    var url = MutableLiveData<String>()

    fun getFlash(fail:(msg:String)->Unit){
        // viewModelScope cancels this request when the view model is cleared.
        viewModelScope.launch {
            when (val result = safeCall {
                execute( RetrofitClient.api.getFlashUrl(""))
            }) {
                is Result.Success -> {
                    // postValue can be called from any thread; observers receive the value later
                    // on the main thread.
                    url.postValue(result.data.sdw_url)
                }
                is Result.Error -> fail(result.exception.message ?: "未知错误")
                else -> LogUtils.e("kk_unknown")
            }
        }
    }
}
