package com.draviza.sdk.api

import com.draviza.sdk.model.ResponseData
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The v3 account API: verify codes sent to a phone.
 */
object V3ApiManager : ApiManager() {
    /**
     * Each call creates a service against the current base URL.
     */
    fun getService(): V3Service = create(V3Service::class.java)
}

interface V3Service {
    /** Body: {"countryCode": digits, "scenes": a PhoneScenes value}. */
    @POST("v3/verify/code")
    fun v3VerifyCode(@Query("phone") phone: String, @Body body: RequestBody): Call<ResponseData>
}
