/*
 * Shows short messages as a custom toast at the top of the screen and turns response codes into
 * localized text. showNetError chains the two steps. getCodeText picks a message for the code and
 * appends the code in parentheses, then showToast displays the result with the close icon.
 * showToast does all its view work inside runOnUiThread, so a caller on any thread only needs the
 * activity.
 */
package com.draviza.sdk.ui

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.draviza.sdk.base.R
import com.draviza.sdk.model.ResponseCode

object ShowToast {
    fun showNetError(activity: Activity, code: Int) {
        showToast(activity, getCodeText(activity, code), false)
    }

    /**
     * isChecked picks the icon. True shows the confirm logo and hides the close logo, and false
     * does the reverse, so exactly one of the two is visible.
     */
    fun showToast(
        activity: Activity,
        text: String,
        isChecked: Boolean
    ) {
        // Inflation, text setup and display all run inside runOnUiThread, so the toast is built on
        // the UI thread whichever thread calls in.
        activity.runOnUiThread {
            val toast = Toast(activity)
            val layout: View = LayoutInflater.from(activity).inflate(
                R.layout.bbg_activity_inheritances_bind_toast, null
            )
            val tx = layout.findViewById<TextView>(
                R.id.tx_inheritance_toast
            )
            tx.text = text
            if (isChecked) {
                layout.findViewById<View>(R.id.bbg_img_dialog_logo_confirm).visibility = View.VISIBLE
                layout.findViewById<View>(R.id.bbg_img_dialog_logo_close).visibility = View.GONE
            } else {
                layout.findViewById<View>(R.id.bbg_img_dialog_logo_confirm).visibility = View.GONE
                layout.findViewById<View>(R.id.bbg_img_dialog_logo_close).visibility = View.VISIBLE
            }
            toast.view = layout
            // The toast sits at the top with zero x and y offsets and stays up for the long
            // duration.
            toast.setGravity(Gravity.TOP, 0, 0)
            toast.duration = Toast.LENGTH_LONG
            toast.show()
        }
    }

    /**
     * Each listed ResponseCode has its own string, except LOGIN_ERROR_510018, which reuses the
     * account-exists tip instead of a login error text. Any code not listed falls through to the
     * generic login error message.
     */
    fun getCodeText(activity: Activity, code: Int): String {
        return StringBuilder().apply {
            append(
                when (code) {
                    ResponseCode.SERVER_ERROR -> activity.getString(R.string.bbg_text_login_error_toast_1)
                    ResponseCode.LOGIN_ERROR_510004 -> activity.getString(R.string.bbg_text_login_error_toast_510004)
                    ResponseCode.LOGIN_ERROR_510016 -> activity.getString(R.string.bbg_text_login_error_toast_510016)
                    ResponseCode.LOGIN_ERROR_510018 -> activity.getString(R.string.bbg_tips_account_exist)
                    ResponseCode.LOGIN_ERROR_560109 -> activity.getString(R.string.bbg_text_login_error_toast_560109)
                    ResponseCode.LOGIN_ERROR_560110 -> activity.getString(R.string.bbg_text_login_error_toast_560110)
                    ResponseCode.LOGIN_ERROR_560111 -> activity.getString(R.string.bbg_text_login_error_toast_560111)
                    ResponseCode.LOGIN_ERROR_560112 -> activity.getString(R.string.bbg_text_login_error_toast_560112)
                    ResponseCode.LOGIN_ERROR_200006 -> activity.getString(R.string.bbg_text_login_error_toast_200006)
                    ResponseCode.LOGIN_ERROR_200019 -> activity.getString(R.string.bbg_text_login_error_toast_200019)
                    ResponseCode.LOGIN_ERROR_200026 -> activity.getString(R.string.bbg_text_login_error_toast_200026)
                    ResponseCode.LOGIN_ERROR_200105 -> activity.getString(R.string.bbg_text_login_error_toast_200105)
                    ResponseCode.LOGIN_ERROR_200071 -> activity.getString(R.string.bbg_text_login_error_toast_200071)
                    ResponseCode.LOGIN_ERROR_200072 -> activity.getString(R.string.bbg_text_login_error_toast_200072)
                    ResponseCode.LOGIN_ERROR_200073 -> activity.getString(R.string.bbg_text_login_error_toast_200073)
                    ResponseCode.LOGIN_ERROR_200074 -> activity.getString(R.string.bbg_text_login_error_toast_200074)
                    ResponseCode.LOGIN_ERROR_200115 -> activity.getString(R.string.bbg_text_login_error_toast_200115)
                    ResponseCode.LOGIN_ERROR_200029 -> activity.getString(R.string.bbg_text_login_error_toast_200029)
                    ResponseCode.LOGIN_ERROR_120005 -> activity.getString(R.string.bbg_text_login_error_toast_120005)
                    ResponseCode.LOGIN_ERROR_110004 -> activity.getString(R.string.bbg_text_login_error_toast_110004)
                    ResponseCode.LOGIN_ERROR_110017 -> activity.getString(R.string.bbg_text_login_error_toast_110017)
                    else -> activity.getString(R.string.bbg_text_login_error_toast_normal)
                }
            )
            // The raw code is always appended after the text. For an unlisted code c the result is
            // the generic message followed by "(c)", and a listed code gets its own message with
            // the same suffix.
            append('(').append(code).append(')')
        }.toString()
    }
}
