/*
 * Sends mini-game requests in viewModelScope coroutines, which are cancelled when the ViewModel is
 * cleared: reportGame records a play through RetrofitClient, and the ping methods send duration
 * and click events through PingClient.
 */
package im.weshine.gamebox.ui.viewmodel

import androidx.lifecycle.viewModelScope
import im.weshine.gamebox.net.PingClient
import im.weshine.gamebox.net.RetrofitClient
import im.weshine.gamebox.net.http.Result
import im.weshine.gamebox.observer.PlayingObserver
import im.weshine.gamebox.ui.viewmodel.base.BaseViewModel
import kotlinx.coroutines.launch

class MiniViewModel : BaseViewModel() {

    fun reportGame(
        gameId: String,
        fail: (msg: String) -> Unit
    ) {
        viewModelScope.launch {
            val result = safeCall { execute(RetrofitClient.api.gameRecord(gameId)) }
            // Success only sets PlayingObserver's played flag, with no callback; Error goes to
            // fail, using a fallback text when the exception has no message.
            when (result) {
                is Result.Success -> PlayingObserver.setPlayedGame(true)
                is Result.Error -> fail(result.exception.message ?: "未知错误")
            }
        }
    }

    fun pingMiniTime(gameId: String, duration: Int) {
        viewModelScope.launch {
            // The returned Result is discarded, so a failed ping is never reported to the caller.
            safeCall {
                execute(PingClient.api.miniTime(gameId, duration))
            }
        }
    }

    fun pingMiniClick(gameId: String, gameName: String) {
        viewModelScope.launch {
            safeCall {
                execute(PingClient.api.miniClick(gameId, gameName))
            }
        }
    }
}
