/*
 * Shows a single confirm dialog at a time, built from fields held in a singleton.
 * showDialogWithCallBack stores the callback and raises isCallback before delegating, and that
 * flag decides which buttons appear and whether confirming calls back. Confirming can also save
 * protocol agreement, finish the bind-account screen or close a ProtocolActivity's dialog. Because
 * all state is shared, a second call replaces the previous dialog reference and callback. The
 * dialog's width is set only once it is shown, from the measured height of its window.
 */
package com.draviza.sdk.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.draviza.sdk.area.base.R
import com.draviza.sdk.util.SharePrefUtil

object ConfirmDialog {

    /**
     * Invoked only while isCallback is true, and both are set together in showDialogWithCallBack,
     * so it is initialised before any use.
     */
    private lateinit var returnBack: (Any?) -> Unit
    private var alertDialog: AlertDialog? = null
    private var isCallback = false
    private var isProtocol = false
    /**
     * True only when both buttons are visible, which happens only in the callback case.
     */
    private var isDoubleWidth = false

    fun showDialogWithCallBack(
        activity: Activity,
        title: String,
        text: CharSequence,
        callback: (Any?) -> Unit
    ) {
        returnBack = callback
        isCallback = true
        showDialog(activity, title, text, true)
    }

    fun showDialog(activity: Activity, title: String, text: CharSequence, isCancel: Boolean) {
        // Recomputed on every call and cleared after agreement is saved, so one confirmation
        // records it once.
        isProtocol = activity is ProtocolActivity
        val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
        builder.setCancelable(isCancel)
        // A dialog closed without confirming drops its callback, so the next plain dialog has none
        builder.setOnCancelListener { isCallback = false }
        val view: View =
            LayoutInflater.from(activity).inflate(R.layout.bbg_layout_dialog_confirm, null)
        val imgClose = view.findViewById<ImageView>(R.id.bbg_layout_title_img_close)
        imgClose.visibility = View.GONE
        val titleText = view.findViewById<TextView>(R.id.bbg_layout_title_text)
        titleText.text = title
        // The title image switches to the cn variant only when the host defines "bbg_game_area" as
        // "cn".
        if(activity.resources.getIdentifier("bbg_game_area", "string", activity.getPackageName()) != 0
            && activity.getString(activity.resources.getIdentifier("bbg_game_area", "string", activity.getPackageName())) == "cn"){
            val imageView = view.findViewById<ImageView>(R.id.bbg_layout_title_img)
            imageView.setImageResource(R.drawable.bbg_layout_title_cn)
        }
        val textView = view.findViewById<TextView>(R.id.bbg_layout_dialog_text)
        textView.text = text
        // 可点击
        textView.movementMethod = LinkMovementMethod.getInstance();
        textView.highlightColor = Color.TRANSPARENT; //设置点击后的颜色为透明
        val confirmLayout = view.findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_confirm)
        // The order is dismiss, save agreement, then callback with 1, and each flag is cleared
        // before acting so the action runs once per show.
        confirmLayout.setOnClickListener {
            try {
                alertDialog?.dismiss()
                if (isProtocol) {
                    isProtocol = false
                    SharePrefUtil.saveObject(activity, "sp_agreement_key", true)
                }
                if (isCallback) {
                    isCallback = false
                    returnBack.invoke(1)
                }
            } catch (e: Exception) {
                return@setOnClickListener
            } finally {
                // The finally block still runs after the catch returns, so the bind-account screen
                // finishes and a ProtocolActivity closes its dialog even if an earlier step threw.
                if (title == activity.getString(R.string.bbg_text_bind_account)) {
                    activity.finish()
                }
                if (activity is ProtocolActivity) {
                    activity.closeDialog()
                }
            }

        }
        val closeLayout = view.findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_close)
        closeLayout.setOnClickListener {
            try {
                // Closing never invokes the callback; clearing the flag keeps a later plain dialog
                // from inheriting it.
                isCallback = false
                alertDialog!!.dismiss()
            } catch (e: Exception) {
                return@setOnClickListener
            }
        }
        // With a callback both buttons show; without one, a protocol screen gets only confirm with
        // start-aligned text, and any other screen gets only close.
        if (!isCallback) {
            if(isProtocol){
                textView.setGravity(Gravity.START)
                closeLayout.visibility = View.GONE
            } else {
                confirmLayout.visibility = View.GONE
            }
        }
        isDoubleWidth = confirmLayout.visibility == View.VISIBLE && closeLayout.visibility == View.VISIBLE
        builder.setView(view)
        alertDialog = builder.create()
        // A transparent background lets the inflated layout's own shape show instead of the
        // theme's panel.
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog!!.setOnShowListener {
            try {
                val attributes = alertDialog!!.window!!.attributes
                attributes.gravity = Gravity.CENTER
                // 重新设置dialog的宽
                if (isDoubleWidth) {
                    // The decor is measured by now: a height of 330 gives width 480 for two
                    // buttons, or 330*8/7 = 377 with integer division for one.
                    attributes.width = alertDialog!!.window!!.decorView.height * 16 / 11
                } else {
                    attributes.width = alertDialog!!.window!!.decorView.height * 8/ 7
                }
                // 重新设置dialog的高
                attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
                // Replaces any earlier UI visibility flags on the dialog window with
                // layout-hide-navigation alone.
                alertDialog!!.window!!.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                alertDialog!!.window!!.attributes = attributes
            } catch (e: Exception) {
                return@setOnShowListener
            }
        }
        alertDialog!!.show()
    }
}
