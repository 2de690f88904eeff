package im.weshine.gamebox.ui.activity

import im.weshine.gamebox.R
import im.weshine.gamebox.widget.X5WebView
import im.weshine.kkbase.base.BaseActivity
import im.weshine.kkbase.constant.Constants

/**
 * Plays an H5 game: the page named by the "url" extra, full screen.
 */
class FlashWebViewActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_flash_web_view

    override fun initData() {
    }

    override fun initView() {
        // A missing url extra loads an empty string instead of throwing.
        findViewById<X5WebView>(R.id.webView).loadUrl(intent.getStringExtra(Constants.webKKUrl) ?: "")
    }
}
