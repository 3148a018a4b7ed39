/*
 * Builds analytics events as JSON and posts them to a collector. initConfig must run first: it
 * stores the collector URL and the game's version fields, which every later event copies. trace
 * merges those fields with one BBGEvent and a snapshot of the device environment taken from
 * HttpHeader, so the environment is complete only once initSdk has filled HttpHeader. uploadToBBG
 * sends the resulting string in the background and only logs the outcome.
 */
package com.draviza.sdk.analytics

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import com.draviza.sdk.analytics.model.BBGEvent
import com.draviza.sdk.base.R
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.util.LogUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.Locale
import java.util.TimeZone

/**
 * The SDK's own analytics: events become JSON carrying the game's versions, the distributor and
 * the device/app environment, and are posted to the collector at the setting bbg_analytic_ip.
 */
object BBGAnalytics {
    /**
     * Stays null until initConfig; while null, uploads are dropped.
     */
    private var uploadUrl: String? = null
    /**
     * Base fields shared by every event; calling initConfig again overwrites them with the new
     * values.
     */
    private val config = JSONObject()
    /**
     * Created on the first upload and reused for all later ones.
     */
    private val client by lazy { OkHttpClient() }

    fun initConfig(
        activity: Activity, clientVersion: String, serverVersion: String, versionStage: String,
        distributor: String?
    ) {
        uploadUrl = activity.getString(R.string.bbg_analytic_ip)
        // A null distributor is stored as an empty string.
        config.put("clientVersion", clientVersion).put("serverVersion", serverVersion)
            .put("versionStage", versionStage).put("distributor", distributor ?: "")
    }

    /** The device and app data (as initSdk put it in HttpHeader), as a JSON string. */
    fun getEnvironment(): String {
        // The system display metrics give the full screen size, written as width x height, for
        // example "1080x2400".
        val screen = Resources.getSystem().displayMetrics
        return JSONObject()
            .put("deviceId", HttpHeader.devUniqueId ?: "").put("gameId", HttpHeader.gameId ?: "")
            .put("appId", HttpHeader.packageId ?: "").put("appVersion", HttpHeader.v ?: "")
            .put("channelId", HttpHeader.channelId ?: "").put("areaId", HttpHeader.areaId ?: "")
            .put("os", "android").put("osVersion", Build.VERSION.RELEASE).put("apiLevel", Build.VERSION.SDK_INT)
            .put("deviceModel", Build.MODEL).put("manufacturer", Build.MANUFACTURER).put("brand", Build.BRAND)
            .put("screen", "${screen.widthPixels}x${screen.heightPixels}")
            .put("language", Locale.getDefault().toLanguageTag()).put("timeZone", TimeZone.getDefault().id)
            .toString()
    }

    fun trace(event: BBGEvent): String {
        // The base config is copied through its string form, so the fields of one event never
        // enter the shared config.
        val json = JSONObject(config.toString())
            .put("category", event.category).put("eventName", event.eventName)
            .put("openId", event.openId).put("serverId", event.serverId).put("roleId", event.roleId)
            .put("roleName", event.roleName).put("roleProperties", jsonOrText(event.roleProperties))
            .put("properties", jsonOrText(event.eventProperties)).put("time", event.time)
            .put("environment", JSONObject(getEnvironment()))
        return json.toString()
    }

    /**
     * Text that parses as a JSON object is nested as an object; anything else, such as "lv3" or an
     * array like "[1,2]", stays a plain string.
     */
    private fun jsonOrText(text: String): Any = try {
        JSONObject(text)
    } catch (e: Exception) {
        text
    }

    /** Posts the event in the background; before initConfig there is no collector to send to. */
    fun uploadToBBG(json: String) {
        val url = uploadUrl
        if (url == null) {
            LogUtil.e("BBGAnalytics: not initialised, event dropped")
            return
        }
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
        val request = Request.Builder().url(url).post(body).build()
        // The call runs on OkHttp's thread, and neither callback retries; failures are only
        // logged.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LogUtil.e("BBGAnalytics upload failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after its body has been read for the log.
                response.use { LogUtil.d("BBGAnalytics upload: ${it.code()} ${it.body()?.string()}") }
            }
        })
    }
}
