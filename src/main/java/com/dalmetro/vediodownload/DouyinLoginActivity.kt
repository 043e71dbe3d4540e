/*
 * Shows the platform's web page in a WebView so the user can sign in there, then copies the
 * WebView's cookie string for that site into the app's own CookieManager and closes. The
 * WebViewClient only drives the loading overlay and the status line. The "logged in" button reads
 * the cookies when it is pressed, so sign-in must be finished in the page first. An empty result
 * keeps the screen open for another try.
 */
package com.dalmetro.vediodownload

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalmetro.vediodownload.douyin.DouyinHosts
import com.dalmetro.vediodownload.util.CookieManager

/**
 * Signs in on the platform's web page and hands the WebView's cookies to the app's CookieManager.
 */
class DouyinLoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_douyin_login)
        val webView = findViewById<WebView>(R.id.webView)!!
        val layoutLoading = findViewById<View>(R.id.layoutLoading)!!
        val tvStatus = findViewById<TextView>(R.id.tvStatus)!!

        // Scripts and DOM storage are enabled so the page runs as it would in a browser.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // The overlay comes back on every page start, including each redirect during
                // sign-in, and is hidden again on finish or on a main-frame error.
                layoutLoading.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                layoutLoading.visibility = View.GONE
                // Each finished load resets the status to the sign-in hint, replacing an earlier
                // empty-cookie or error message.
                tvStatus.setText(R.string.note_login_hint)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failed subresources such as images or scripts are ignored. Only a failed
                // top-level page hides the overlay and shows the load error.
                if (!request.isForMainFrame) return
                layoutLoading.visibility = View.GONE
                tvStatus.setText(R.string.error_webview_load)
            }
        }
        // route swaps the host for the base URL in the system property when one is set, otherwise
        // the URL is loaded unchanged.
        webView.loadUrl(DouyinHosts.route(LOGIN_URL))

        findViewById<View>(R.id.btnIveLoggedIn)!!.setOnClickListener {
            // The cookies a sign-in leaves for the platform's web host.
            val cookie = android.webkit.CookieManager.getInstance().getCookie(LOGIN_URL)
            // With a null or blank cookie nothing is saved and the activity stays open, so the
            // user can finish signing in and press again.
            if (cookie.isNullOrBlank()) {
                tvStatus.setText(R.string.cookie_status_empty)
            } else {
                // The whole cookie header string is handed over before finish, so the screen
                // returned to already sees it.
                CookieManager(this).setCookie(cookie)
                Toast.makeText(this, R.string.cookie_status_set, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        // The manual cookie dialog is on the settings screen this activity returns to.
        findViewById<View>(R.id.btnManual)!!.setOnClickListener { finish() }
        // Close, like the manual button, just finishes without saving anything.
        findViewById<View>(R.id.btnClose)!!.setOnClickListener { finish() }
    }

    private companion object {
        /**
         * Both the page that is loaded and the URL whose cookies are read.
         */
        const val LOGIN_URL = "https://www.douyin.com"
    }
}
