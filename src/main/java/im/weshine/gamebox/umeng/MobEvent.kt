/*
 * Records named analytics events through MobclickAgent, with one function per event, each reported
 * from the Context it is given.
 */
package im.weshine.gamebox.umeng

import android.content.Context
import com.umeng.analytics.MobclickAgent

object MobEvent {

    fun splash(context: Context) {
        MobclickAgent.onEvent(context, "kk_splash")
    }

    fun download(context: Context) {
        MobclickAgent.onEvent(context, "kk_download")
    }

    fun login(context: Context) {
        MobclickAgent.onEvent(context, "kk_login")
    }
}
