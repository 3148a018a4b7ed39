package com.draviza.sdk.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.draviza.sdk.base.R
import com.draviza.sdk.util.LogUtil

/**
 * This class provides the UI for a web page pop-up dialog.
 */

object WebDialog {
    var alertDialog: AlertDialog? = null

    /**
     * Resets the font scale for the specified activity and shows the WebView
     * dialog filling the screen.
     *
     * @param activity The activity context.
     * @param title The title of the WebView dialog. this must not be null
     * @param url    The url to load into the WebView.
     * @param isCloseActivity Whether the activity is finished when the dialog is dismissed.
     */
    @JvmOverloads
    fun showWebDialog(
        activity: Activity,
        title: String,
        url: String,
        isCloseActivity: Boolean = false,
    ) {
        // Only one dialog exists at a time; an earlier one is closed and dropped first.
        if (null != alertDialog) {
            alertDialog?.hide()
            alertDialog?.dismiss()
            alertDialog = null
        }
        val resources: Resources = activity.resources
        if (resources.configuration.fontScale != 1.0f) {
            val config = Configuration()
            config.setToDefaults()
            val dm = resources.displayMetrics
            val wmgr = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wmgr.defaultDisplay.getMetrics(dm)
            dm.scaledDensity = resources.configuration.fontScale * dm.density
            resources.updateConfiguration(config, dm)
        }
        LogUtil.d("WebDialog url: $url")
        val builder = AlertDialog.Builder(
            activity, R.style.Theme_AppCompat_Dialog_Alert
        )
        val view = LayoutInflater.from(activity).inflate(R.layout.bbg_dialog_web, null)
        view.findViewById<TextView>(R.id.title).text = title
        val commonWebView = view.findViewById<WebView>(R.id.base_webview)
        commonWebView.loadUrl(url)
        val titleBackLayout = view.findViewById<ImageView>(R.id.back_layout)
        titleBackLayout.setOnClickListener {
            // A failing dismiss is ignored.
            try {
                alertDialog?.dismiss()
            } catch (_: Exception) {
            }
        }
        builder.setView(view)

        alertDialog = builder.create()
        alertDialog?.setOnDismissListener {
            // A dismissed dialog is let go, so that it holds no finished activity
            if (alertDialog === it) alertDialog = null
            if (isCloseActivity) {
                activity.finish()
            }
        }
        alertDialog?.show()

        var w = 0
        var h = 0
        val displayMetrics = DisplayMetrics()
        // Real metrics include the navigation bar and cutout, so their insets are subtracted. For
        // example, 1080x2400 with a 126 px bottom bar gives 1080x2274.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display?.getRealMetrics(displayMetrics)
            val visibleInsets = activity.windowManager.currentWindowMetrics.windowInsets
                .getInsetsIgnoringVisibility(
                    WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout()
                )
            w = visibleInsets.left + visibleInsets.right
            h = visibleInsets.top + visibleInsets.bottom
        } else {
            // getMetrics already reports the size left to the app, so nothing is subtracted.
            val wmgr = activity.windowManager
            wmgr.defaultDisplay.getMetrics(displayMetrics)
        }
        val surfaceWidth: Int = displayMetrics.widthPixels - w
        val surfaceHeight = displayMetrics.heightPixels - h
        // Sized after show(), once the dialog's window is set up.
        alertDialog?.window?.setLayout(surfaceWidth, surfaceHeight)
    }
}
