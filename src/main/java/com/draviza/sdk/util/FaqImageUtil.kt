package com.draviza.sdk.util

import android.content.Context
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.faq.model.FaqViewModel
import com.draviza.sdk.model.ResponseData
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Uploads images picked for customer service.
 */
object FaqImageUtil {
    /** Uploads the image and posts its URL (null on failure) to the activity's FaqViewModel.url. */
    fun dealImage(activity: FragmentActivity, uri: Uri) {
        // The url LiveData is looked up before the upload starts.
        val url = ViewModelProvider(activity).get(FaqViewModel::class.java).url
        // Setting url.value needs the main thread, so the callback must run there.
        upload(activity, uri) { url.value = it }
    }

    /** Sends the image's bytes to the server; done gets the URL it is served under, or null. */
    fun upload(context: Context, uri: Uri, done: (String?) -> Unit) {
        val bytes = try {
            // A provider that gives no stream yields null, and so does any read error.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            LogUtil.e("image $uri: $e")
            null
        }
        // With nothing to send, done gets null and no request is made.
        if (bytes == null) {
            done(null)
            return
        }
        // An unknown content type is sent as image/jpeg.
        val type = MediaType.parse(context.contentResolver.getType(uri) ?: "image/jpeg")
        CommonApiManager.retrofit<ResponseData>(FaqApiManager) {
            api = FaqApiManager.service.uploadImage(RequestBody.create(type, bytes))
            // The URL is the response data as a string, and null when there is no data.
            onSuccess { done(it.data?.asString) }
            onFailed { _, _ -> done(null) }
        }
    }
}
