package com.draviza.sdk.api

import android.os.Handler
import android.os.Looper
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.ResponseCode
import com.draviza.sdk.model.ResponseData
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A client of the SDK's server at HttpHeader.baseUrl. Every request carries the header fields
 * (HttpHeader.toUrlProperty) as query parameters; answers are handed on on the main thread.
 */
abstract class ApiManager {
    /**
     * Cached; it is rebuilt whenever HttpHeader.baseUrl no longer matches.
     */
    private var client: Retrofit? = null

    fun <S> create(service: Class<S>): S = retrofitClient().create(service)

    private fun retrofitClient(): Retrofit {
        client?.let { if (it.baseUrl().toString() == HttpHeader.baseUrl) return it }
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val url = request.url().toString()
            // Read on every request, so a new access token applies without rebuilding the client.
            val header = HttpHeader.toUrlProperty()
            // For example, "user/role" becomes "user/role?<header>", and
            // "faq/reply/list?questionId=7" becomes "...?questionId=7&<header>". The header text
            // is appended exactly as given.
            chain.proceed(request.newBuilder().url(url + (if (url.contains('?')) "&" else "?") + header).build())
        }.build()
        // Callbacks are posted to the main thread, so onSuccess and onFailed may touch views.
        val main = Handler(Looper.getMainLooper())
        return Retrofit.Builder().baseUrl(HttpHeader.baseUrl).client(http)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { main.post(it) }
            .build().also { client = it }
    }

    /**
     * A reply whose ResponseData code is not 0, or an HTTP error, reaches onFailed with that code;
     * no answer at all reaches it with ResponseCode.SERVER_ERROR.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> enqueue(request: ApiRequest<T>) {
        // A Retrofit Call can be enqueued only once, so each request needs a fresh Call.
        request.api.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val body = response.body()
                when {
                    // An HTTP status outside the 200s wins over any body.
                    !response.isSuccessful -> failed(request, response.code(), response.message())
                    // Only ResponseData bodies are checked for a code; any other body type always
                    // reaches success.
                    body is ResponseData && body.code != 0 -> failed(request, body.code, body.message)
                    else -> request.success?.invoke(body as T)
                }
                // complete runs after success or failure, even when those callbacks are null.
                request.complete?.invoke()
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                // Network errors and body-conversion errors both arrive here.
                failed(request, ResponseCode.SERVER_ERROR, t.message)
                request.complete?.invoke()
            }
        })
    }

    private fun failed(request: ApiRequest<*>, code: Int, message: String?) {
        request.failed?.invoke(code, message)
    }
}
