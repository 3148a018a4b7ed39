/*
 * Runs any ApiRequest against a chosen ApiManager, by default this one, and provides the QR-code
 * calls. The builder form lets callers set api, onSuccess and onFailed in one block before the
 * request is queued.
 */
package com.draviza.sdk.api

import com.draviza.sdk.model.ResponseData
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The SDK's common server API, and the entry that runs a request against any ApiManager.
 */
object CommonApiManager : ApiManager() {
    val service: CommonService get() = create(CommonService::class.java)

    fun <T> retrofit(manager: ApiManager = CommonApiManager, block: ApiRequest<T>.() -> Unit) {
        // The block configures a fresh request, and only then is it queued; a block that sets no
        // api leaves nothing to send.
        retrofit(manager, ApiRequest<T>().apply(block))
    }

    fun <T> retrofit(manager: ApiManager, request: ApiRequest<T>) {
        manager.enqueue(request)
    }
}

interface CommonService {
    @POST("qrcode/scanned")
    fun qrCodeScanned(@Query("qrCodeId") id: String): Call<ResponseData>

    @POST("qrcode/cancel")
    fun qrCodeCancel(@Query("qrCodeId") id: String): Call<ResponseData>

    @POST("qrcode/login")
    fun qrCodeLogin(@Query("qrCodeId") id: String): Call<ResponseData>
}
