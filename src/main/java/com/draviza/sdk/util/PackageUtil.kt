package com.draviza.sdk.util

import android.content.Context

object PackageUtil {
    /** The app's setting bbg_game_id, "" when it has none. */
    fun gameId(context: Context): String {
        val id = context.resources.getIdentifier("bbg_game_id", "string", context.packageName)
        return if (id == 0) "" else context.getString(id)
    }

    /** The customer-service (FAQ) web page on the server of the setting bbg_server_ip. */
    fun faqUrl(context: Context): String {
        val id = context.resources.getIdentifier("bbg_server_ip", "string", context.packageName)
        return (if (id == 0) "" else context.getString(id)) + "faq/index.html"
    }
}
