package com.draviza.sdk.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The SDK's WebView: JavaScript and DOM storage on, as the SDK's web pages need.
 */
@SuppressLint("SetJavaScriptEnabled")
class BaseWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {
    /**
     * Both settings are applied at construction, before any page can load.
     */
    init {
        settings.javaScriptEnabled = true
        // With DOM storage off, the pages could not use localStorage or sessionStorage.
        settings.domStorageEnabled = true
    }
}
