package com.draviza.sdk.util

import android.content.Context
import java.util.UUID

object DeviceUtil {
    /**
     * A saved id that no longer reads gives a new UUID, which then replaces it.
     */
    private const val KEY = "sp_device_uuid"

    /** A UUID made on the first call and kept for the life of the install. */
    fun getUUID(context: Context): String =
        SharePrefUtil.readObject(context, KEY) as? String
            ?: UUID.randomUUID().toString().also { SharePrefUtil.saveObject(context, KEY, it) }
}
