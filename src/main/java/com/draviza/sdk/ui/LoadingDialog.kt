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
            // One still showing is closed first, so that none is left without a reference
            runCatching { mLoadingDialog?.dismiss() }
            mLoadingDialog = ProgressDialog(context).apply {
                setMessage(msg)
                setCancelable(cancelable)
                show()
            }
        }
    }


    fun dismiss() {
        // Posted like show(), so that it closes the dialog of a show() called just before it
        GlobalScope.launch(Dispatchers.Main) {
            if (null == mLoadingDialog)
                return@launch

            try {
                // The reference is cleared even when the dialog is no longer showing, so that
                // it holds no closed activity.
                if (mLoadingDialog!!.isShowing) {
                    mLoadingDialog?.dismiss()
                }
            } catch (e: Exception) {
            }
            mLoadingDialog = null
        }
    }
}
