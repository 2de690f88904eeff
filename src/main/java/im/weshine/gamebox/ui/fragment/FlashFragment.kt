/*
 * Hosts a game web page in an X5WebView and shows a login prompt until LoginStatus.hasLogin turns
 * true. initData sizes the status-bar spacer, adds and sets up the web view, wires the login
 * button and observes login state. Each login swaps the login layout for the container and asks
 * FlashViewModel for the game URL, which the web view then loads. The web clients send payment
 * schemes to outside apps, reload http(s) links in place with a Referer, and report through
 * MainViewModel.showFlash whether a game page is open. The host calls canGoBack for back presses,
 * and the lifecycle callbacks pause, resume and tear down the web view.
 */
package im.weshine.gamebox.ui.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import im.weshine.gamebox.R
import im.weshine.gamebox.observer.LoginStatus
import im.weshine.gamebox.observer.PlayingObserver
import im.weshine.gamebox.ui.activity.LoginActivity
import im.weshine.gamebox.ui.viewmodel.FlashViewModel
import im.weshine.gamebox.ui.viewmodel.MainViewModel
import im.weshine.gamebox.utils.getStatusBarHeight
import im.weshine.gamebox.utils.MyJSInterface
import im.weshine.gamebox.widget.X5WebView
import im.weshine.kkbase.base.BaseFragment
import im.weshine.kkbase.util.LogUtils

class FlashFragment : BaseFragment() {

    /**
     * Built lazily with the activity as context, so the first use, in initWebView, needs the
     * fragment attached.
     */
    private val mWebView: X5WebView by lazy { X5WebView(activity as Context, null) }

    /**
     * Scoped to the activity, so showFlash is the same instance for anything else in that activity
     * that gets MainViewModel.
     */
    private val mainVM: MainViewModel by lazy { ViewModelProviders.of(activity!!).get(MainViewModel::class.java) }
    /**
     * Scoped to this fragment, so the url LiveData lives as long as the fragment does.
     */
    private val viewModel: FlashViewModel by lazy { ViewModelProviders.of(this).get(FlashViewModel::class.java) }
    override fun initData() {
        // initStatus and initWebView call requireView, so initData must run after the view exists.
        initStatus()
        activity!!.window.setFormat(PixelFormat.TRANSLUCENT)
        // The web view is added before the login observer is attached, since LiveData hands its
        // current value to a new observer at once and loadUrl may then run immediately.
        initWebView()
        //登陆
        requireView().findViewById<TextView>(R.id.loginTv).setOnClickListener {
            val intent = Intent(context, LoginActivity::class.java)
            startActivityForResult(intent, 100)
        }
        //登陆观察者
        LoginStatus.hasLogin.observe(viewLifecycleOwner, Observer {
            // Every login change to true reloads the game URL; loadUrl keeps one observer on
            // viewModel.url.
            if (it) {
                requireView().findViewById<RelativeLayout>(R.id.loginLayout).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.container).visibility = View.VISIBLE
                loadUrl()
            } else {
                requireView().findViewById<RelativeLayout>(R.id.loginLayout).visibility = View.VISIBLE
                requireView().findViewById<FrameLayout>(R.id.container).visibility = View.GONE
            }
        })

    }

    override fun initView() {

    }

    private fun initStatus() {
        // The spacer is made as tall as the system status bar so the content starts below it; its
        // params must be RelativeLayout ones.
        val height = getStatusBarHeight(context!!)
        val params = requireView().findViewById<View>(R.id.status).layoutParams as RelativeLayout.LayoutParams
        params.height = height
        // Assigning layoutParams back makes the view lay out again with the new height.
        requireView().findViewById<View>(R.id.status).layoutParams = params
    }
    //加载游戏链接
    private fun loadUrl(){
        // The lambda passed here only logs "fail".
        viewModel.getFlash {
            LogUtils.e("fail")
        }
        // If url already holds a value, the new observer receives it at once, so a page can load
        // before getFlash answers.
        viewModel.url.removeObservers(viewLifecycleOwner)
        viewModel.url.observe(viewLifecycleOwner, Observer {
            mWebView.loadUrl(it)
        })
    }

    private fun initWebView() {

        // The web view fills the container, which stays hidden until login.
        requireView().findViewById<FrameLayout>(R.id.container)
            .addView(mWebView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        initClient(mWebView)
        // Page scripts reach MyJSInterface as the global javaobj; onDestroy removes it under the
        // same name.
        mWebView.addJavascriptInterface(MyJSInterface(requireContext()), "javaobj")
        mWebView.settings.saveFormData = false
        // filesDir path has no trailing separator, so this names a sibling like ".../fileskkgame",
        // not a subfolder; the web databases go there.
        val pageCacheDirectory = "${activity!!.filesDir.absolutePath}kkgame"
        mWebView.settings.databasePath = pageCacheDirectory;
        // databasePath only matters with database storage on; DOM storage lets pages keep
        // localStorage.
        mWebView.settings.databaseEnabled = true
        mWebView.settings.domStorageEnabled = true
        // LOAD_DEFAULT uses cached responses while they are valid and fetches from the network
        // otherwise.
        mWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT
    }

    private fun initClient(view: X5WebView) {
        view.webViewClient = object : WebViewClient() {

            // Every branch returns true, so the WebView never navigates by itself: each URL is
            // handed to another app, reloaded by hand, or dropped.
            override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                LogUtils.e("override url " + url)

                // WeChat pay links open the WeChat app; if no activity handles them, startActivity
                // throws and a dialog asks the user to install WeChat or pay with Alipay.
                if (url.startsWith("weixin://")) {

                    try {
                        startActivity(
                            Intent(Intent.ACTION_VIEW,
                                Uri.parse(url))
                        )
                    } catch (e: Exception) {
                        AlertDialog.Builder(activity as Context)
                            .setTitle("支付中心")
                            .setMessage("该手机没有安装微信客户端，请安装微信后重新完成支付，或换用支付宝进行支付")
                            .setPositiveButton("确定") { dialogInterface, i ->
                                dialogInterface.dismiss()
                            }
                            .create()
                            .show()

                    }

                    return true
                } else if (url.startsWith("alipays://") || url.startsWith("alipay")) {
                    // Alipay links also go to an outside app, and a failure here shows nothing.
                    try {
                        startActivity(
                            Intent(Intent.ACTION_VIEW,
                                Uri.parse(url))
                        )
                    } catch (e: Exception) {

                    }

                    return true
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // The previous page's URL goes out as Referer, then this URL is kept for the
                    // next hop; the first such link carries refer's initial empty value.
                    val extraHeaders = HashMap<String, String>()
                    extraHeaders["Referer"] = refer
                    webView.loadUrl(url, extraHeaders)
                    refer = url
                    return true
                }

                // Any other scheme is dropped: returning true cancels it without loading.
                return true

            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(webView: WebView, url: String) {
                super.onPageFinished(webView, url)
                LogUtils.e("WebUrl:  " + url)

            }

            // Held by this client object, so it tracks only links passing through
            // shouldOverrideUrlLoading; URLs loaded from the url observer don't update it.
            var refer = ""

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Cancelling refuses the page on any certificate error, so that load stops.
                handler?.cancel()
            }


        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(webview: WebView?, progress: Int) {
                LogUtils.e("Progress: " + progress)
                super.onProgressChanged(webview, progress)
            }

            override fun onReceivedTitle(webview: WebView, title: String) {
                super.onReceivedTitle(webview, title)
                LogUtils.e("title " + title)
                // Only the first title received is stored in the fragment's title.
                if (this@FlashFragment.title == "") {
                    this@FlashFragment.title = title
                }

                // The lobby title or "登录中" means no game is open, so showFlash goes false; any
                // other title sets it true and marks a game as played. postValue delivers on the
                // main thread later, so observers see it after this returns.
                if (title == "游戏中心" || title == "登录中") {

                    mainVM.showFlash.postValue(false)
                } else {
                    mainVM.showFlash.postValue(true)
                    PlayingObserver.setPlayedGame(true)
                }

            }

            override fun onJsConfirm(
                webView: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {

                return super.onJsConfirm(webView, url, message, result)
            }

            override fun onJsAlert(
                webView: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {

                return super.onJsAlert(null, url, message, result)
            }

            override fun onHideCustomView() {
            }
        }
    }

    /**
     * Set from the first page title and reset to the lobby title by each canGoBack call.
     */
    private var title = ""
    /**
     * Returns false at the lobby ("游戏中心") so the caller can handle back itself. Otherwise it steps
     * back; when the page behind has the same URL, as after a redirect, it steps back once more. Only a
     * single extra step is taken.
     */
    fun canGoBack(): Boolean {
        // Overwriting title first means the check is always against the lobby title, whatever
        // onReceivedTitle stored.
        title = "游戏中心"
        return if (title == mWebView.title) {
            false
        } else {
            if (mWebView.canGoBack()) {
                // goBack only starts the step, so the page behind is read from the history first.
                val historyList = mWebView.copyBackForwardList()
                val index = historyList.currentIndex
                // Example: history [lobby, A, A] at index 2, where item 1 matches the current URL,
                // steps back two to the lobby; [lobby, A, B] at index 2 steps back one to A. index
                // >= 2 ensures two steps back exist.
                if (index >= 2 && historyList.getItemAtIndex(index - 1).url == mWebView.url) {
                    mWebView.goBackOrForward(-2)
                } else {
                    mWebView.goBack()
                }
                true
            } else {
                false
            }
        }

    }

    override fun onPause() {
        super.onPause()
        // Pause and resume are forwarded so the web view holds its work while the fragment isn't
        // shown.
        mWebView.onPause()
    }

    override fun onResume() {
        super.onResume()
        mWebView.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Views are detached from the root before the WebView is destroyed.
        // The fragment's view is already gone here, so root is found from the WebView.
        val root = mWebView.rootView.findViewById<RelativeLayout>(R.id.root)
        // findViewById returns null when no ancestor view has the id root, and then no views are
        // removed.
        if (root != null) {
            root.removeAllViews()
        }

        // State is cleared and the page blanked while the view still works; destroy comes last
        // because the web view can't be used after it.
        mWebView.stopLoading()
        mWebView.clearMatches()
        mWebView.clearHistory()
        mWebView.clearSslPreferences()
        mWebView.clearCache(true)
        mWebView.loadUrl("about:blank")
        mWebView.removeAllViews()
        mWebView.removeJavascriptInterface("javaobj")
        mWebView.destroy()
    }

    override fun getLayoutId(): Int {
        return R.layout.flash_fragment
    }

    companion object {
        /**
         * No arguments are set on the new fragment.
         */
        fun newInstance(): FlashFragment {
            return FlashFragment()
        }
    }
}
