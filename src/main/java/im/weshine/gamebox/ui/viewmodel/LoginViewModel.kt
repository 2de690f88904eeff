/*
 * Requests a login code and logs in through RetrofitClient.api, each call launched in
 * viewModelScope and wrapped by safeCall and execute into a Result. A success is published to
 * LiveData, and an error goes to the caller's fail callback with the exception message or a
 * fallback text.
 */
package im.weshine.gamebox.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import im.weshine.gamebox.model.CodeBean
import im.weshine.gamebox.model.LoginBean
import im.weshine.gamebox.net.RetrofitClient
import im.weshine.gamebox.net.http.Result
import im.weshine.gamebox.ui.viewmodel.base.BaseViewModel
import kotlinx.coroutines.launch

class LoginViewModel : BaseViewModel() {

    val loginBean = MutableLiveData<LoginBean>()
    /**
     * Holds the msg field of the code response, not a code taken from it.
     */
    val code = MutableLiveData<String?>()

    fun getLoginCode(phone: Long,fail : (String) -> Unit) {
        viewModelScope.launch {
            when (val result = safeCall { requestCode(phone) }) {
                //Kotlin 编译器可以识别你的代码中的智能转换，其中包含is关键字的各种表达式
                is Result.Success -> {
                    //post()可以在子线程调用
                    code.postValue(result.data.msg)
                }
                is Result.Error -> {
                    fail(result.exception.message ?: "未知错误")
                }
            }
        }
    }


    private suspend fun requestCode(phone: Long): Result<CodeBean> {
        return execute(RetrofitClient.api.getLoginCode(1, phone))
    }

    fun login(
        account: String,
        code: String,
        phone: Array<String>,
        fail: (String) -> Unit
    ) {
        viewModelScope.launch {
            when (val result = safeCall { requestLogin(account ,code, *phone) }) {
                is Result.Success -> {
                    // Setting value directly is allowed here because viewModelScope resumes on the
                    // main thread.
                    loginBean.value = result.data
                }
                is Result.Error -> {
                    fail(result.exception.message ?: "未知错误")
                }
            }
        }
    }

    private suspend fun requestLogin(
        account: String,
        code: String,
        vararg phone: String
    ): Result<LoginBean> {
        // The API takes code before account, the reverse of this method's parameter order, and
        // arrayOf(*phone) passes a fresh array.
        return execute(RetrofitClient.api.login(code, account, arrayOf(*phone)))
    }
}
