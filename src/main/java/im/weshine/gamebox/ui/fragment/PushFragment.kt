package im.weshine.gamebox.ui.fragment

import im.weshine.gamebox.R
import im.weshine.gamebox.widget.X5WebView
import im.weshine.kkbase.base.BaseFragment

/**
 * The push tab: a page of the app's API server in a web view.
 */
class PushFragment : BaseFragment() {

    private var webView: X5WebView? = null

    override fun getLayoutId() = R.layout.push_fragment

    override fun initData() {
    }

    override fun initView() {
        webView = requireView().findViewById(R.id.webView)
        // The base comes from the kk.api.url system property, falling back to a built-in host. It
        // must end with a slash.
        webView?.loadUrl(System.getProperty("kk.api.url", "https://api.sample-host.example/") + "push.html")
    }

    // Back steps through the page's history first; false once there is none.
    fun canGoBack(): Boolean {
        // False before initView has run.
        val view = webView ?: return false
        if (!view.canGoBack()) return false
        view.goBack()
        return true
    }

    companion object {
        fun newInstance() = PushFragment()
    }
}
