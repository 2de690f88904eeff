package im.weshine.gamebox

import android.app.Application
import com.cmcm.cmgame.CmGameSdk
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import im.weshine.kkbase.constant.Constants

class KkApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first: the lazy WeChat api and DownloadManager read application, and reading it
        // before onCreate throws.
        application = this
        CmGameSdk.initCmGameSdk(this)
    }

    companion object {
        lateinit var application: KkApplication

        // Created on first use, so only the WeChat login path pays for registering the app.
        private val wxApi: IWXAPI by lazy {
            WXAPIFactory.createWXAPI(application, Constants.LOGIN_WECHAT, true).apply {
                registerApp(Constants.LOGIN_WECHAT)
            }
        }

        /**
         * Always returns the same instance, registered once on first use.
         */
        fun getApi(): IWXAPI = wxApi
    }
}
