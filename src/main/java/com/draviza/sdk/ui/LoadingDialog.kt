package com.draviza.sdk.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@SuppressLint("StaticFieldLeak")
object LoadingDialog {
    private var mLoadingDialog: ProgressDialog? = null

    @JvmOverloads
    fun show(context: Activity, msg: String = "", cancelable: Boolean = false) {
        // Posting to the main dispatcher lets callers use this from any thread; the dialog is
        // created on the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            mLoadingDialog = ProgressDialog(context).apply {
                setMessage(msg)
                setCancelable(cancelable)
                show()
            }
        }
    }


    fun dismiss() {
        if (null == mLoadingDialog)
            return

        try {
            // The reference is cleared only when the dialog is still showing; dismissing a hidden
            // dialog leaves it set.
            if (mLoadingDialog!!.isShowing) {
                mLoadingDialog?.dismiss()
                mLoadingDialog = null
            }
        } catch (e: Exception) {
        }

    }
}
