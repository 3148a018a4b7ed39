package com.draviza.sdk.util

import android.content.Context

/**
 * The server setting is joined without a separator, so it must end in '/'; when it is unset only
 * "faq/index.html" remains.
 */
object PackageUtil {
    /** The app's string setting of this name; null when the app has none. */
    fun setting(context: Context, name: String): String? {
        // An id of 0 means the app has no such string resource.
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }

    /** The app's setting bbg_game_id, "" when it has none. */
    fun gameId(context: Context): String = setting(context, "bbg_game_id") ?: ""

    /** The customer-service (FAQ) web page on the server of the setting bbg_server_ip. */
    fun faqUrl(context: Context): String = (setting(context, "bbg_server_ip") ?: "") + "faq/index.html"
}
