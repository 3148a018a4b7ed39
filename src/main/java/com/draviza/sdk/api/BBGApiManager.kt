package com.draviza.sdk.api

import com.draviza.sdk.model.ResponseData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The account server: login, tokens, binding, phone and own accounts, role data.
 */
object BBGApiManager : ApiManager() {
    /**
     * A getter, so every read goes through create and picks up a changed base URL.
     */
    val service: AccountService get() = create(AccountService::class.java)
}

/**
 * Account calls. A credential body is any LoginType, written as JSON with the fields of its class.
 */
interface AccountService {
    @POST("user/login")
    fun login(@Body credential: Any): Call<ResponseData>

    /**
     * Sent as form fields, not JSON; the header query parameters are added as well.
     */
    @FormUrlEncoded
    @POST("user/token/refresh")
    fun refreshToken(@Field("refreshToken") refreshToken: String): Call<ResponseData>

    @POST("user/role")
    fun submitRole(@Body role: Any): Call<ResponseData>

    @POST("user/bind")
    fun bind(@Body credential: Any): Call<ResponseData>

    @FormUrlEncoded
    @POST("user/unbind")
    fun unbind(@Field("openType") openType: String): Call<ResponseData>

    /**
     * No body. The answer's data maps each OpenType name to the bound account, or to null.
     */
    @POST("user/binding/status")
    fun bindingStatus(): Call<ResponseData>

    /** Register, reset the password of, bind or unbind a phone, by the PhoneType's scenes. */
    @POST("user/phone")
    fun phone(@Body phone: Any): Call<ResponseData>

    @POST("user/register")
    fun register(@Body account: Any): Call<ResponseData>

    @FormUrlEncoded
    @POST("user/verify")
    fun verify(@Field("phone") phone: String, @Field("verifyCode") code: String): Call<ResponseData>

    @FormUrlEncoded
    @POST("user/email/bind")
    fun bindEmail(
        @Field("phone") phone: String, @Field("verifyCode") code: String, @Field("email") email: String
    ): Call<ResponseData>

    @FormUrlEncoded
    @POST("user/password/reset")
    fun resetPassword(
        @Field("account") account: String, @Field("phone") phone: String,
        @Field("verifyCode") code: String, @Field("password") password: String
    ): Call<ResponseData>
}
