package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import kr.co.sysavan.kidslock.KidsLock

/**
 * Shows a page in a WebView. It also serves as the app's own browser (an ACTION_VIEW intent for this
 * package), for sign-in in Amazon Kids mode.
 */
class CustomTabWebActivity : Activity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.dataString ?: return finish()
        webView = WebView(this).apply {
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
            loadUrl(url)
        }
        setContentView(webView)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (::webView.isInitialized && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    companion object {
        /** Opens [url] once the parental gate is passed. */
        fun showKidsLockAndStart(url: String, activity: Activity?) {
            activity ?: return
            KidsLock(activity) {
                activity.startActivity(Intent(activity, CustomTabWebActivity::class.java).setData(Uri.parse(url)))
            }.show()
        }
    }
}
