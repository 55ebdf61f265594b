package com.draviza.sdk.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The SDK's WebView, used from layouts (web page, FAQ, X sign-in) and from code (FAQ tab).
 * JavaScript and DOM storage are on, because the SDK's pages call the native bridges and run
 * `javascript:` callbacks; links open inside the view unless a caller sets its own client.
 */
class BaseWebView : WebView {

    /**
     * Every constructor runs init, so views from layouts and from code get the same settings.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun init() {
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets page scripts open windows without a user tap.
            javaScriptCanOpenWindowsAutomatically = true
            // Wide viewport with overview mode lays pages out at their meta-viewport width, zoomed
            // out to fit the view.
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // The FAQ pages load their images from other hosts than the page itself.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // Without a client, a navigation would leave the SDK screen for the system browser.
        webViewClient = WebViewClient()
        isFocusable = true
        isFocusableInTouchMode = true
    }
}
