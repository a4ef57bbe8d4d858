package com.dorlero.android.lib.template.activity

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the "url" extra in its own web view: videos, the player page and new windows opened from
 * the main web screen. The "screenOrientation" extra, when given, sets the screen orientation.
 */
class PopUpActivity : Activity() {

    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.hasExtra("screenOrientation")) {
            requestedOrientation = intent.getIntExtra("screenOrientation", requestedOrientation)
        }

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Links and redirects stay in this screen.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        this.webView = webView

        val url = intent.getStringExtra("url")
        if (url != null) {
            webView.loadUrl(url)
        }
    }

    override fun onDestroy() {
        // Stops a playing video with the screen.
        webView?.destroy()
        webView = null
        super.onDestroy()
    }
}
