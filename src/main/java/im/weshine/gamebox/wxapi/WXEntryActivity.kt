package im.weshine.gamebox.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import im.weshine.gamebox.KkApplication

/**
 * WeChat calls back here; a granted login hands its code to LoginActivity through WxCodeUtils.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent, so getIntent matches the intent being handled.
        setIntent(intent)
        handle(intent)
    }

    // An intent WeChat did not send gets no callback, so the page closes at once.
    private fun handle(intent: Intent?) {
        if (!KkApplication.getApi().handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        // Cancelled, refused or non-login responses pass nothing on; the page closes either way.
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Set before posting, so an observer of code already sees it true.
            WxCodeUtils.isWeChatLogin = true
            WxCodeUtils.code.postValue(resp.code)
        }
        finish()
    }
}
