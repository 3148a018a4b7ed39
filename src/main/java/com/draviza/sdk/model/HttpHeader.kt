/*
 * Keeps one shared, mutable set of request header values and renders it two ways: toString as a
 * comma-separated key=value list ending in sign, and toUrlProperty as an ampersand-joined query
 * string with some keys renamed and no sign. Both read the fields at call time, so values must be
 * assigned before either is called.
 */
package com.draviza.sdk.model

import java.net.URLEncoder

object HttpHeader {
    var gameId: String? = null
    var packageId: String? = null
    var channelId: String? = null
    var adId: String? = null
    var versionId: String = "1"
    var devUniqueId: String? = null
    var areaId: String? = null
    var model: String? = null
    var v: String? = null
    var os: String = "android"
    var osVersion: String? = null
    /**
     * The two tokens are written only when non-null, so without a login their keys are dropped
     * rather than printed as null.
     */
    var accessToken: String? = null
    var refreshToken: String? = null
    var sign: String? = null
    var baseUrl:String=""

    override fun toString(): String {
        // StringBuffer.append writes a null String as the text null, so an unset gameId yields
        // gameId=null in the result.
        val headStr = StringBuffer("gameId=").append(gameId).append(",packageId=").append(packageId)
                .append(",channelId=").append(channelId).append(",adId=").append(adId).append(",versionId=").append(versionId)
                .append(",devUniqueId=").append(devUniqueId).append(",areaId=").append(areaId).append(",model=").append(model)
                .append(",v=").append(v).append(",os=").append(os).append(",osVersion=").append(osVersion)
        val tokenStr = StringBuffer()
        if (accessToken != null) {
            tokenStr.append(",accessToken=").append(accessToken)
        }
        if (refreshToken != null) {
            tokenStr.append(",refreshToken=").append(refreshToken)
        }
        return headStr.append(tokenStr).append(",sign=").append(sign).toString()
    }

    /**
     * model must be non-null here, since URLEncoder.encode throws on null; only model is encoded,
     * and a value such as A B becomes A+B, then A%20B after the replace.
     */
    fun toUrlProperty():String{
        // Keys are renamed from toString()'s, and the order must match what the server parses.
        val headStr = StringBuffer("gameId=").append(gameId).append("&appId=").append(packageId)
            .append("&channelId=").append(channelId).append("&adId=").append(adId).append("&versionId=").append(versionId)
            .append("&deviceId=").append(devUniqueId).append("&areaId=").append(areaId).append("&deviceModel=")
            .append(URLEncoder.encode(model, "UTF-8").replace("+", "%20")).append("&v=")
            .append(v).append("&os=").append(os).append("&osVersion=").append(osVersion)
        val tokenStr = StringBuffer()
        if (accessToken != null) {
            tokenStr.append("&accessToken=").append(accessToken)
        }
        if (refreshToken != null) {
            tokenStr.append("&refreshToken=").append(refreshToken)
        }
        return headStr.append(tokenStr).toString()
    }
}
