/*
 * Runs the main screen's network calls: a version check fills updateData or hands an error message
 * to the caller's callback, while enter and exit pings are sent and their results ignored.
 */
package im.weshine.gamebox.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import im.weshine.gamebox.model.VersionBean
import im.weshine.gamebox.net.PingClient
import im.weshine.gamebox.net.RetrofitClient
import im.weshine.gamebox.net.http.Result
import im.weshine.gamebox.ui.viewmodel.base.BaseViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainViewModel : BaseViewModel() {

    val showFlash = MutableLiveData<Boolean>()

    val updateData = MutableLiveData<VersionBean>()

    fun version(fail: (String) -> Unit) {
        viewModelScope.launch {
            val result = safeCall {
                requestVersion()
            }

            // A result that is neither Success nor Error is dropped, so neither updateData nor the
            // callback fires.
            if (result is Result.Success) {
                // Setting value needs the main thread; viewModelScope launches on the main
                // dispatcher, so this holds.
                updateData.value = result.data
            } else if (result is Result.Error) {
                fail(result.exception.message ?: "未知错误")
            }
        }

    }


    private suspend fun requestVersion() = execute(
        RetrofitClient.api.versionCheck()
    )

    /**
     * man defaults to 1 and is passed straight into the enterApp request.
     */
    fun pingEnterApp(man: Int = 1) {
        viewModelScope.launch {
            safeCall {
                execute(PingClient.api.enterApp(man))
            }
        }
    }

    // Runs in GlobalScope so the ping still goes out after the view model is cleared
    fun pingExitApp() {
        GlobalScope.launch {
            safeCall {
                execute(PingClient.api.exitApp())
            }
        }
    }

}
