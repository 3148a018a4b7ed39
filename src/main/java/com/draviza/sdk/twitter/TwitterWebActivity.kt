/*
 * Hosts a web page for a sign-in flow and hands the result back to the calling activity. onCreate
 * reads the "web_url" extra and finishes at once when it is null or empty; otherwise setWebView
 * inflates the layout, loads the page and installs a client. That client sends each navigation
 * request through redirectLogin. redirectLogin matches the URL against known prefixes, packs query
 * parameters into a RESULT_OK intent and finishes, or swallows the URL or opens the system browser
 * instead. Toolbar buttons drive the WebView's history, and only the close button ends the screen
 * by hand.
 */
package com.draviza.sdk.twitter

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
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
     * Starting URL, kept so redirectLogin can reload it after sending the user to the browser.
     */
    var webUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webUrl = intent.getStringExtra("web_url")
        if (webUrl.isNullOrEmpty()) {
            finish()
            return
        }
        setWebView(webUrl.toString())
    }

    private fun setWebView(url: String) {
        setContentView(R.layout.bbg_activity_web)
        webView = findViewById(R.id.web_view)
        webView.loadUrl(url)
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

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request makes the string "null", which matches no prefix, so the WebView
                // loads normally.
                if (redirectLogin(request?.url.toString()))  return true
                return super.shouldOverrideUrlLoading(view, request)
            }

            // Passes straight to super, so redirectLogin is reached only through the request-based
            // overload above.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                return super.shouldOverrideUrlLoading(view, url)
            }
        }

        findViewById<ImageView>(R.id.web_back).setOnClickListener {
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

    /**
     * Empty on purpose in effect: the system back key neither navigates nor closes, so only the
     * web_back and web_close views act.
     */
    override fun onBackPressed() {}

    /**
     * Returns true when the url was handled here, false to let the WebView load it.
     */
    fun redirectLogin(url: String): Boolean {
        // Example: a callback URL ending in "?oauth_token=a&oauth_verifier=b" yields extras "a"
        // and "b", with "denied" stored as null because getQueryParameter finds no such key.
        if (url.startsWith(TwitterConfig.oauth_callback)) {
            val uri = Uri.parse(url)
            val oauthTokenContent = uri.getQueryParameter("oauth_token")
            val oauthVerifier = uri.getQueryParameter("oauth_verifier")
            val deniedContent = uri.getQueryParameter("denied")
            // 将解析出来的数据通过Result返回
            val newIntent = Intent()
            newIntent.putExtra("denied", deniedContent)
            newIntent.putExtra("oauth_token", oauthTokenContent)
            newIntent.putExtra("oauth_verifier", oauthVerifier)
            setResult(RESULT_OK, newIntent)
            finish()
            return true
        } else if (url.startsWith("https://twitter.com/login/error?")) {
            // Returning true cancels the load, so the current page stays shown and the activity
            // stays open with no result set.
            return true
        } else if (url.startsWith(TwitterConfig.x_redirect_uri)) {
            val uri = Uri.parse(url)
            // Only "code" is read here; a missing parameter is still returned as a null extra with
            // RESULT_OK.
            val codeContent = uri.getQueryParameter("code")
            // 将解析出来的数据通过Result返回
            val newIntent = Intent()
            newIntent.putExtra("code", codeContent)
            setResult(RESULT_OK, newIntent)
            finish()
            return true
        } else if (url.startsWith("twitter://onboarding/web_modal")) { // 跳转到浏览器注册
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://x.com/i/flow/signup")
            })
            // Reloads the starting page so the WebView does not stay on the intercepted step after
            // the browser opens.
            webUrl?.let {
                webView.loadUrl(it)
            }
            return true
        } else {
            return false
        }
    }
}
