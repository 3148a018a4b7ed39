package com.draviza.sdk.util

import android.content.Context
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Keeps whole Serializable objects in one SharedPreferences file, each serialised and
 * Base64-encoded under its key.
 */
object SharePrefUtil {
    /**
     * All keys share this one file, so they must be unique across the SDK.
     */
    private const val FILE = "bbg_sdk"
    private const val FIRST = "first_operate_"

    private fun prefs(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Saving null clears the key. */
    fun saveObject(context: Context, key: String, value: Any?) {
        if (value == null) return clearObject(context, key)
        val bytes = ByteArrayOutputStream()
        // The value and everything it refers to must be Serializable, or writeObject throws.
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        // NO_WRAP is used here and in readObject; both sides must use the same flags. apply writes
        // in the background, but reads in this process see the value at once.
        prefs(context).edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply()
    }

    /** The object saved under the key, or null when none is (or it no longer reads). */
    fun readObject(context: Context, key: String): Any? {
        val text = prefs(context).getString(key, null) ?: return null
        return try {
            // A class changed since saving, or corrupt text, reads as null instead of throwing.
            ObjectInputStream(ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP))).use { it.readObject() }
        } catch (e: Exception) {
            LogUtil.e("readObject $key: $e")
            null
        }
    }

    fun clearObject(context: Context, key: String) {
        prefs(context).edit().remove(key).apply()
    }

    /** True the first time it is asked for a key, false from then on. */
    fun isFirstOperate(context: Context, key: String): Boolean {
        val prefs = prefs(context)
        // The key is marked on the first ask, whether or not the caller's action then succeeds.
        if (prefs.getBoolean(FIRST + key, false)) return false
        prefs.edit().putBoolean(FIRST + key, true).apply()
        return true
    }
}
