/*
 * Loads one game's details and reports download and install events. Details are fetched in the
 * ViewModel's scope and go either to gameBean or, as a message, to the caller's fail callback. The
 * two pings discard their results.
 */
package im.weshine.gamebox.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import im.weshine.gamebox.model.GameInfoBean
import im.weshine.gamebox.net.PingClient
import im.weshine.gamebox.net.RetrofitClient
import im.weshine.gamebox.net.http.Result
import im.weshine.gamebox.ui.viewmodel.base.BaseViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GameInfoViewModel : BaseViewModel() {

    val gameBean = MutableLiveData<GameInfoBean>()

    fun getGameInfo(gameId: Int, fail: (String) -> Unit) {
        // viewModelScope runs on the main thread, so gameBean.value can be set directly, and the
        // request is cancelled if the ViewModel is cleared.
        viewModelScope.launch {
            val result = safeCall {
                execute(RetrofitClient.api.gameDetails(gameId))
            }
            when (result) {
                is Result.Success -> {
                    gameBean.value = result.data
                }
                is Result.Error -> {
                    // An error with no message still reaches the caller, with fixed fallback text.
                    fail.invoke(result.exception.message ?: "未知错误")
                }
            }
        }
    }

    fun pingApkDownloaded(gameId: Int) {
        // GlobalScope lets the ping finish even after this ViewModel is cleared.
        GlobalScope.launch {
            safeCall {
                execute(PingClient.api.apkDownloaded(gameId))
            }
        }
    }

    fun pingApkInstall(gameId: Int) {
        GlobalScope.launch {
            safeCall {
                execute(PingClient.api.apkInstall(gameId))
            }
        }
    }
}
