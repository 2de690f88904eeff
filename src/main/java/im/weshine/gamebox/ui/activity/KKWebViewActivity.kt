/*
 * Loads the page from the launch intent's extra into an X5WebView as soon as the view is set up;
 * the activity adds nothing else.
 */
package im.weshine.gamebox.ui.activity

import im.weshine.gamebox.R
import im.weshine.gamebox.widget.X5WebView
import im.weshine.kkbase.base.BaseActivity
import im.weshine.kkbase.constant.Constants

/**
 * Shows the page named by the "url" extra.
 */
class KKWebViewActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_kk_web_view

    override fun initData() {
    }

    override fun initView() {
        // getStringExtra gives null when the extra is absent, and the empty string stands in for
        // it then.
        findViewById<X5WebView>(R.id.webView).loadUrl(intent.getStringExtra(Constants.webKKUrl) ?: "")
    }
}
