package com.draviza.sdk.api

import com.draviza.sdk.model.ResponseData
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Orders and purchase verification on the SDK's server (used by BasePayActivity).
 */
interface PayService {
    /** Answers data {"orderNum": ...}. */
    @FormUrlEncoded
    @POST("pay/order/create")
    fun createOrder(@FieldMap fields: Map<String, String>): Call<ResponseData>

    /**
     * Form-encoded like createOrder. Retrofit rejects a null key or value in the map.
     */
    @FormUrlEncoded
    @POST("pay/order/verify")
    fun verifyOrder(@FieldMap fields: Map<String, String>): Call<ResponseData>
}
