/*
 * Loads home-screen data and play history from the API into LiveData, fetches a game's link to
 * open it in FlashWebViewActivity, reports a played game and sends a launch ping. Each public
 * method starts its own coroutine, wraps the request in safeCall and branches on the Result. On
 * success it updates LiveData, starts an activity or sets a PlayingObserver flag; on error it
 * hands a message to the caller's fail callback. The methods share no state with each other, so
 * they can be called in any order.
 */
package im.weshine.gamebox.ui.viewmodel

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import im.weshine.gamebox.model.HomeBean
import im.weshine.gamebox.net.PingClient
import im.weshine.gamebox.net.RetrofitClient
import im.weshine.gamebox.net.http.Result
import im.weshine.gamebox.net.http.safeLaunch
import im.weshine.gamebox.observer.PlayingObserver
import im.weshine.gamebox.ui.activity.FlashWebViewActivity
import im.weshine.gamebox.ui.activity.MainActivity
import im.weshine.gamebox.ui.viewmodel.base.BaseViewModel
import kotlinx.coroutines.launch

class HomeViewModel : BaseViewModel() {

    /**
     * Holds the last home index result; it is written only on success, so a failed reload keeps
     * the previous value for observers.
     */
    var dataBean = MutableLiveData<HomeBean>()
    /**
     * Same rule as dataBean: only a successful history request replaces the list.
     */
    var historyBean = MutableLiveData<List<HomeBean.HomePlayingBean>>()


    fun getHistory(fail: (msg: String) -> Unit) {
        viewModelScope.launch {
            val call = safeCall {
                requestHistory()
            }
            when (call) {
                is Result.Success -> {
                    historyBean.value = call.data
                }
                is Result.Error -> {
                    // When the exception has no message, the fixed fallback text is passed
                    // instead, so fail always receives a non-null string.
                    fail(call.exception.message ?: "未知错误")
                }
            }
        }
    }

    private suspend fun requestHistory() = execute(RetrofitClient.api.historyList())

    fun getData(fail: (msg: String) -> Unit) {
        // Unlike the other loaders, this request is started through safeLaunch rather than plain
        // launch.
        viewModelScope.safeLaunch({
            val call = safeCall {
                requestData()
            }
            when (call) {
                is Result.Success -> {
                    // Setting value directly is allowed here because viewModelScope runs on the
                    // main thread.
                    dataBean.value = call.data
                }
                is Result.Error -> {
                    fail(call.exception.message ?: "未知错误")
                }
            }
        })
    }

    private suspend fun requestData() = execute(RetrofitClient.api.homeIndex())

    fun getSdw(gameId: String, activity: MainActivity, fail: (msg: String) -> Unit) {
        viewModelScope.launch {
            val call = safeCall {
                requestSdw(gameId)
            }
            when (call) {
                is Result.Success -> {
                    //成功进入游戏界面
                    val intent = Intent(activity, FlashWebViewActivity::class.java)
                    // The link from the response is sent to the web-view screen as the "url"
                    // extra.
                    intent.putExtra("url", call.data.sdw_url)
                    activity.startActivity(intent)
                }
                is Result.Error -> {
                    fail(call.exception.message ?: "未知错误")
                }
            }
        }
    }

    //获取游戏链接
    private suspend fun requestSdw(gameId: String) = execute(RetrofitClient.api.getFlashUrl(gameId, 1))

    //上报
    fun reportGame(gameId: String, fail: (msg: String) -> Unit) {
        viewModelScope.launch {
            val call = safeCall {
                execute(RetrofitClient.api.gameRecord(gameId))
            }
            when (call) {
                is Result.Success -> {
                    // Only a successful report sets the shared played-game flag; a failure leaves
                    // it unchanged.
                    PlayingObserver.setPlayedGame(true)
                }
                is Result.Error -> {
                    fail(call.exception.message ?: "未知错误")
                }
            }
        }
    }
    /*
    * @param refer 说明场景来源
    * */
    fun pingLaunchGame(gameId: String, gameType: String, refer: String = "recolist") {
        // The safeCall result is discarded, so the caller gets no success or failure signal from
        // this ping.
        viewModelScope.launch {
            safeCall {
                execute(PingClient.api.launchGame(gameId, gameType, refer))
            }
        }
    }
}
