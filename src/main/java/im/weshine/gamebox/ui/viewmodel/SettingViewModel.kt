/*
 * Runs logout and version-check requests in viewModelScope coroutines, wrapping each API call in
 * safeCall and branching on the Result it returns. Logout answers through callbacks, while a
 * successful version check is published to data.
 */
package im.weshine.gamebox.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import im.weshine.gamebox.model.VersionBean
import im.weshine.gamebox.net.RetrofitClient
import im.weshine.gamebox.net.http.Result
import im.weshine.gamebox.observer.LoginStatus
import im.weshine.gamebox.ui.viewmodel.base.BaseViewModel
import kotlinx.coroutines.launch

class SettingViewModel : BaseViewModel() {

    /**
     * Set only on a successful version(), so an error keeps the previous value.
     */
    val data = MutableLiveData<VersionBean>()

    fun loginOut(
        success: (String) -> Unit,
        fail: (String) -> Unit
    ) {
        viewModelScope.launch {
            val result = safeCall {
                execute(RetrofitClient.api.loginOut())
            }
            // 不管结果如何都要退出
            LoginStatus.loginOut()
            when (result) {
                is Result.Success -> {
                    success("退出登录成功")
                }
                is Result.Error -> {
                    // A null exception message falls back to the fixed unknown-error text.
                    fail(result.exception.message ?: "未知错误")
                }
            }
        }
    }

    /**
     * Calls execute without the safeCall wrapper, so callers get its result directly.
     */
    suspend fun requestVersion(): Result<VersionBean> {
        return execute(RetrofitClient.api.versionCheck())
    }

    fun version(
        fail: (String) -> Unit
    ) {
        viewModelScope.launch {
            val result = safeCall {
                requestVersion()
            }
            when (result) {
                is Result.Success -> {
                    // setValue is allowed here because viewModelScope runs on the main thread.
                    data.setValue(result.data)
                }
                is Result.Error -> {
                    fail(result.exception.message ?: "未知错误")
                }
            }
        }
    }
}
