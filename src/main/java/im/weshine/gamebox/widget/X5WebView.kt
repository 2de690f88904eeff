package im.weshine.gamebox.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The app's web view: JavaScript on, and a WebViewClient so followed links load in this view.
 * Screens may replace the clients with their own.
 */
class X5WebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    init {
        // JavaScript is on for every page this view loads, H5 games included.
        settings.javaScriptEnabled = true
        webViewClient = WebViewClient()
    }
}
