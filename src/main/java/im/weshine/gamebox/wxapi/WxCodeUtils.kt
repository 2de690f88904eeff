/*
 * Holds a lazily created, shared LiveData of strings and a global boolean flag.
 */
package im.weshine.gamebox.wxapi

import androidx.lifecycle.MutableLiveData

object WxCodeUtils {

    val code by lazy {
        MutableLiveData<String>()
    }


    var isWeChatLogin = false
}
