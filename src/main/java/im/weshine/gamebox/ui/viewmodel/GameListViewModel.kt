/*
 * Loads a page of games for an album and looks up a game's play URL over the network, each in the
 * view model's coroutine scope. Each request runs through safeCall, and its Result either updates
 * gameBean or opens FlashWebViewActivity. An error's message goes to the caller's fail callback.
 */
package im.weshine.gamebox.ui.viewmodel

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import im.weshine.gamebox.model.FlashGameBean
import im.weshine.gamebox.model.GameListBean
import im.weshine.gamebox.net.RetrofitClient
import im.weshine.gamebox.net.http.Result
import im.weshine.gamebox.ui.activity.FlashWebViewActivity
import im.weshine.gamebox.ui.activity.GameListActivity
import im.weshine.gamebox.ui.viewmodel.base.BaseViewModel

import kotlinx.coroutines.launch

class GameListViewModel : BaseViewModel() {

  /**
   * Holds the latest page that loaded; a failed load keeps the earlier value.
   */
  val gameBean = MutableLiveData<GameListBean>()

  fun getGameList(albumId: Int, offset: Int, fail: (String) -> Unit) {
    viewModelScope.launch {
      val result = safeCall {
        val response = RetrofitClient.api.gameList(albumId, offset)
        execute(response)
      }
      if (result is Result.Success) {
        gameBean.value = result.data
      } else if (result is Result.Error) {
        // A fixed fallback text is used when the exception has no message.
        fail(result.exception.message ?: "未知错误")
      }
    }
  }

  fun getSdw(gameId: String, activity: GameListActivity, fail: (String) -> Unit) {
    viewModelScope.launch {
      val result = safeCall {
        requestSdw(gameId)
      }
      if (result is Result.Success) {
        val intent = Intent(activity, FlashWebViewActivity::class.java)
        // The opened activity must read the address under this "url" key.
        intent.putExtra("url", result.data.sdw_url)
        activity.startActivity(intent)
      } else if (result is Result.Error) {
        fail(result.exception.message ?: "未知错误")
      }
    }
  }

  private suspend fun requestSdw(gameId: String): Result<FlashGameBean> {
    val response = RetrofitClient.api.getFlashUrl(gameId, 1)
    return execute(response)
  }

}
