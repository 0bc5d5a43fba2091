package com.ixravo.ticiqi.ui.activity

import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ixravo.ticiqi.R

class HowUseVideoActivity : AppCompatActivity(R.layout.activity_how_use_video) {
    /**
     * A getter, not a cached field: each use calls findViewById again. It only finds the view
     * after super.onCreate has inflated the layout passed to the constructor.
     */
    private val webView get() = findViewById<WebView>(R.id.webView)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView.loadUrl("file:///android_asset/tici_video_course.html")
        initSettings(webView)
    }

    private  fun initSettings(webView: WebView) {
        val settings: WebSettings = webView.settings

        settings.javaScriptEnabled = true
        // Wide viewport plus overview mode lays the page out at its own width and zooms out so it
        // fits the screen.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        // Pinch zoom works, but the on-screen zoom buttons stay hidden.
        settings.displayZoomControls = false
        settings.domStorageEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.allowFileAccess = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.loadsImagesAutomatically = true
        settings.defaultTextEncodingName = "utf-8"
        settings.setGeolocationEnabled(true)

        webView.webViewClient = object : WebViewClient() {
            // Returning true means the WebView does not load the URL itself. Each branch that
            // opens an external app returns true even when startActivity fails.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("dyhelper://")) {
                    try {
                        val uri = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                }
                // Alipay links go to the Alipay app. If no activity can open them, a dialog says
                // the client was not found and offers to open the Alipay download page instead.
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        AlertDialog.Builder(this@HowUseVideoActivity)
                            .setMessage("未检测到支付宝客户端，请安装后重试。")
                            .setPositiveButton("立即安装") { _, _ ->
                                val alipayUrl = Uri.parse("https://d.alipay.com")
                                startActivity(Intent(Intent.ACTION_VIEW, alipayUrl))
                            }.setNegativeButton("取消", null).show()
                    }
                    return true
                }
                return !(url.startsWith("http") || url.startsWith("https"))
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler,
                error: SslError?
            ) {
                // Cancelling refuses the page, so any certificate error stops that load instead of
                // letting it proceed.
                handler.cancel()
            }
        }

        // The WebView does not fetch downloads itself. The URL is passed to whatever app handles
        // ACTION_VIEW, and a missing handler only prints a stack trace.
        webView.setDownloadListener { url, _, _, _, _ ->
            if (isFinishing) {
                return@setDownloadListener
            }
            val uri = Uri.parse(url)
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onBackPressed() {
        // Back first steps through pages visited inside the WebView and only closes the activity
        // at the first page.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }


}
