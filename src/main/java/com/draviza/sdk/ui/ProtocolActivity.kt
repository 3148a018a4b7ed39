/*
 * Shows the SDK's privacy and service terms. onCreate loads the two localized labels and the
 * locale, then reads the "protocol_type" extra. One value opens the privacy page and another opens
 * the service page, each in a WebDialog. Any other value, including a missing extra, shows a
 * confirm dialog whose text carries both labels as clickable links, and each link opens a
 * WebDialog with its matching URL.
 */
package com.draviza.sdk.ui

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.draviza.sdk.area.base.R

open class ProtocolActivity : BaseActivity() {
    /**
     * These three fields are filled in onCreate before any show method runs, and the dialog and
     * links read them, so nothing should call those methods earlier.
     */
    var privacy = ""
    var protocol = ""
    var localeText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        privacy = getString(R.string.bbg_text_dialog_confirm_protocol_text_privacy)
        protocol = getString(R.string.bbg_text_dialog_confirm_protocol_text_protocol)
        localeText = getCurrentLocale(this)

        when (intent.extras?.getString("protocol_type")) {
            "protocol_privacy" -> {
                showPrivacy()
            }
            "protocol_service" -> {
                showService()
            }
            else -> {
                showProtocolDialog(this)
            }
        }
    }

    private fun showService() {
        // The URL resource is a format string that takes the locale text as its argument. The
        // trailing true is passed only from the two direct paths, not from link clicks.
        WebDialog.showWebDialog(
            this,
            protocol,
            getString(R.string.bbg_text_dialog_confirm_protocol_text_protocol_url, localeText), true
        )
    }

    private fun showPrivacy() {
        WebDialog.showWebDialog(
            this,
            privacy,
            getString(R.string.bbg_text_dialog_confirm_protocol_text_privacy_url, localeText), true
        )
    }

    open fun showProtocolDialog(activity: Activity) {
        val text: CharSequence = activity.getString(
            R.string.bbg_text_dialog_confirm_protocol_text,
            privacy,
            protocol
        )
        val ss = SpannableString(text)

        // Span bounds come from the first occurrence of each label in the formatted text, so the
        // message must contain both labels. For example, a 7-character label found at index 10
        // gets a span from 10 up to 17.
        ss.setSpan(
            ClickText(
                activity,
                privacy,
                activity.getString(R.string.bbg_text_dialog_confirm_protocol_text_privacy_url, localeText)
            ),
            text.indexOf(privacy),
            text.indexOf(privacy) + privacy.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )


        ss.setSpan(
            ClickText(
                activity,
                protocol,
                activity.getString(R.string.bbg_text_dialog_confirm_protocol_text_protocol_url, localeText)
            ),
            text.indexOf(protocol),
            text.indexOf(protocol) + protocol.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        ConfirmDialog.showDialog(
            activity,
            activity.getString(R.string.bbg_text_dialog_confirm_protocol_title),
            ss,
            false
        )
    }

    class ClickText(
        var activity: Activity,
        var title: String,
        var url: String
    ) : ClickableSpan() {

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.BLUE
            ds.isUnderlineText = true
        }

        override fun onClick(widget: View) {
            // Opens the page on the UI thread, without the extra true flag that the direct paths
            // pass.
            activity.runOnUiThread {
                WebDialog.showWebDialog(
                    activity,
                    title,
                    url
                )
            }
        }
    }

    /**
     * Ends the activity; it is open so subclasses can add work around closing.
     */
    open fun closeDialog() {
        finish()
    }

}
