/*
 * Takes a url from its intent extra, loads it in a code-built WebView with JavaScript and DOM
 * storage on, and releases the view when destroyed.
 */
package com.xyzz.myutils.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * An in-app browser for one url; Back walks the page history first.
 */
class WebViewActivity : AppCompatActivity() {

    companion object {
        private const val URL_KEY = "url_k"
        const val PRIVACY_POLICY_URL = "file:///android_asset/privacy_policy.html"

        @JvmStatic
        fun getIntent(context: Context, url: String): Intent =
            Intent(context, WebViewActivity::class.java).putExtra(URL_KEY, url)

        @JvmStatic
        fun goToPrivacyPolicy(context: Context) {
            val intent = getIntent(context, PRIVACY_POLICY_URL)
            // Non-activity contexts need a new task to start it.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links open inside this screen instead of leaving for a browser.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // A missing or empty url closes the screen before anything loads.
        val url = intent.getStringExtra(URL_KEY)
        if (url.isNullOrEmpty()) {
            finish()
            return
        }
        // Only the bundled privacy page gets a title here; other urls keep the default.
        if (url == PRIVACY_POLICY_URL) title = "隐私政策"
        webView.loadUrl(url)
    }

    override fun onBackPressed() {
        // The check covers a Back before onCreate has assigned the view.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Destroying the WebView before super frees its resources with the screen.
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }
}
