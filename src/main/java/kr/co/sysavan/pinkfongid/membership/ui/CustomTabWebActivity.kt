/*
 * Shows one URL in a WebView with JavaScript on, and hands AppAuth's login redirect to
 * RedirectUriReceiverActivity instead of loading it. The URL arrives as the intent's data.
 * showKidsLockAndStart builds that intent only after the KidsLock gate passes. Back steps through
 * the WebView's history before leaving the activity.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.PinkfongID
import net.openid.appauth.RedirectUriReceiverActivity

/**
 * Shows a page in a WebView. It also serves as the app's own browser (an ACTION_VIEW intent for this
 * package), for sign-in in Amazon Kids mode.
 */
class CustomTabWebActivity : Activity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started without data, the activity closes at once and webView stays uninitialized.
        val url = intent.dataString ?: return finish()
        webView = WebView(this).apply {
            webViewClient = object : WebViewClient() {
                // As the app's own browser, the login page's redirect goes back to AppAuth.
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Any URL not under the configured redirect URI keeps loading in this WebView.
                    if (!url.startsWith(PinkfongID.config.redirectUri.toString())) return false
                    // setClass makes the intent explicit, so only AppAuth's receiver gets the
                    // redirect. This activity then finishes.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(context, RedirectUriReceiverActivity::class.java))
                    finish()
                    return true
                }
            }
            settings.javaScriptEnabled = true
            loadUrl(url)
        }
        setContentView(webView)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The isInitialized check covers an onCreate that ended early for lack of a URL.
        if (::webView.isInitialized && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    companion object {
        /** Opens [url] once the parental gate is passed. */
        fun showKidsLockAndStart(url: String, activity: Activity?) {
            // A null activity opens nothing.
            activity ?: return
            KidsLock(activity) {
                activity.startActivity(Intent(activity, CustomTabWebActivity::class.java).setData(Uri.parse(url)))
            }.show()
        }
    }
}
