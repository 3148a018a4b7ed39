package com.draviza.sdk.util

import android.content.Context
import android.util.Log
import com.draviza.yakuzawars.gp.asia.BuildConfig
import java.io.File

/**
 * The SDK's log. Debug and info lines are written only while the debug switch is open.
 */
object LogUtil {
    private const val TAG = "DraviZaSdk"

    /** The debug switch: open in a debug build of the app only. */
    fun isOpen(): Boolean = BuildConfig.DEBUG

    fun d(msg: String) {
        if (isOpen()) Log.d(TAG, msg)
    }

    fun i(msg: String) {
        if (isOpen()) Log.i(TAG, msg)
    }

    /**
     * Errors are always written, in debug builds and release builds alike.
     */
    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    /** True when a file of this name lies in the app's external files folder (a tester's switch). */
    fun logToFile(context: Context, name: String): Boolean =
        context.getExternalFilesDir(null)?.let { File(it, name).exists() } ?: false
}
