package com.draviza.sdk.api

import com.draviza.sdk.model.ResponseData
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The customer-service (FAQ) API: the user's questions, their replies, ratings and image uploads.
 * The server knows the user by the access token that every request carries.
 */
object FaqApiManager : ApiManager() {
    val service: FaqService get() = create(FaqService::class.java)

    /**
     * Returns the Call without starting it; the caller runs it.
     */
    fun removeQuestion(id: String): Call<ResponseData> = service.removeQuestion(id)
}

interface FaqService {
    /**
     * No parameters besides the header fields; the user comes from the access token.
     */
    @GET("faq/question/list")
    fun questionList(): Call<ResponseData>

    /** JSON {type, content, images: [url]}. */
    @POST("faq/question/add")
    fun addQuestion(@Body body: RequestBody): Call<ResponseData>

    @POST("faq/question/remove")
    fun removeQuestion(@Query("questionId") id: String): Call<ResponseData>

    @GET("faq/reply/list")
    fun replyList(@Query("questionId") questionId: String): Call<ResponseData>

    /** JSON {questionId, content, fromUser}. */
    @POST("faq/reply/add")
    fun questionReply(@Body body: RequestBody): Call<ResponseData>

    @POST("faq/reply/rating")
    fun ratingStar(@Query("replyId") replyId: Int, @Query("star") star: Float): Call<ResponseData>

    /** The image bytes; the answer's data is the URL the server serves it back under. */
    @POST("faq/image/upload")
    fun uploadImage(@Body body: RequestBody): Call<ResponseData>
}
