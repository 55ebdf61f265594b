/*
 * Shows a Twitter sign-in page in a WebView and turns the redirect that ends it into an activity
 * result. onCreate reads the web_url extra and builds the page. The WebViewClient sends each
 * navigation through redirectLogin, which recognises the OAuth 1 callback and the OAuth 2 redirect
 * URI from TwitterConfig, copies their query parameters into the result Intent and finishes. Any
 * other way out, such as a missing URL or the close button, finishes with no result set, so the
 * caller sees RESULT_CANCELED and does nothing.
 */
package com.draviza.sdk.twitter

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.draviza.sdk.base.R
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.BaseWebView

class TwitterWebActivity : BaseActivity() {
    lateinit var webView: BaseWebView
    /**
     * Kept so that a signup detour can reload the original page.
     */
    var webUrl: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webUrl = intent.getStringExtra("web_url")
        if (webUrl.isNullOrEmpty()) {
            finish()
        } else {
            setWebView(webUrl.toString())
        }
    }

    /**
     * Left empty so the back key neither closes the screen nor steps back in history; the toolbar
     * buttons do that instead.
     */
    override fun onBackPressed() {
    }

    private fun setWebView(url: String) {
        setContentView(R.layout.bbg_activity_web)
        webView = findViewById<BaseWebView>(R.id.web_view).apply {
            loadUrl(url)
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On API 24 and up, only this overload sees navigations, and the String
                    // overload below does nothing. The SDK checks keep each URL from being handled
                    // twice.
                    if (redirectLogin(request?.url.toString())) return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    if (redirectLogin(url)) return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
        findViewById<ImageView>(R.id.web_back).setOnClickListener {
            // Steps back only within the page history; leaving the screen needs the close button.
            if (webView.canGoBack()) webView.goBack()
        }
        findViewById<ImageView>(R.id.web_refresh).setOnClickListener {
            webView.reload()
        }
        findViewById<ImageView>(R.id.web_go).setOnClickListener {
            if (webView.canGoForward()) webView.goForward()
        }
        findViewById<TextView>(R.id.web_close).setOnClickListener {
            finish()
        }

    }

    fun redirectLogin(url: String): Boolean {
        // Checked first. All three extras are put even when null, so the OAuth 1 handler tests
        // denied for null rather than for presence.
        if (url.startsWith(TwitterConfig.oauth_callback)) {
            val uri = Uri.parse(url)
            val oauthToken = uri.getQueryParameter("oauth_token")
            val oauthVerifier = uri.getQueryParameter("oauth_verifier")
            val denied = uri.getQueryParameter("denied")
            val intent = Intent()
            intent.putExtra("denied", denied)
            intent.putExtra("oauth_token", oauthToken)
            intent.putExtra("oauth_verifier", oauthVerifier)
            setResult(RESULT_OK, intent)
            finish()
            return true
        }
        // Returning true without loading keeps the WebView on the current page instead of showing
        // this error URL.
        if (url.startsWith("https://twitter.com/login/error?")) {
            return true
        }
        // The parameters are returned unchecked; TwitterLoginX compares state against its own
        // value.
        if (url.startsWith(TwitterConfig.x_redirect_uri)) {
            val uri = Uri.parse(url)
            val code = uri.getQueryParameter("code")
            val state = uri.getQueryParameter("state")
            val intent = Intent()
            intent.putExtra("code", code)
            intent.putExtra("state", state)
            setResult(RESULT_OK, intent)
            finish()
            return true
        }
        // Opens the X signup page outside this screen, then reloads the starting URL so the
        // sign-in page is back on return.
        if (url.startsWith("twitter://onboarding/web_modal")) {
            val uri = Uri.parse("https://x.com/i/flow/signup")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
            webUrl?.let { webView.loadUrl(it) }
            return true
        }
        // False lets the WebView load the URL itself.
        return false
    }
}
