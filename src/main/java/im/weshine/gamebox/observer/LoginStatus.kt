package im.weshine.gamebox.observer

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import im.weshine.gamebox.utils.SPUtils

/**
 * The login state screens observe. loginIn/loginOut also update the stored session; they may be
 * called off the main thread (an expired answer to a background request), then the value is posted.
 */
object LoginStatus {

    val hasLogin = MutableLiveData<Boolean>()

    fun loginIn() {
        SPUtils.login()
        update(true)
    }

    fun loginOut() {
        SPUtils.loginOut()
        // The keys are cleared before update, so observers reacting to false never read an old
        // token or uid.
        SPUtils.clearSPWithKey("token")
        SPUtils.clearSPWithKey("uid")
        update(false)
    }

    private fun update(login: Boolean) {
        // postValue delivers later, on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) hasLogin.value = login else hasLogin.postValue(login)
    }
}
