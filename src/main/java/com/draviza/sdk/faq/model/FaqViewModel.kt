package com.draviza.sdk.faq.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.JsonElement

/**
 * State shared by the pages of one FAQ screen (scoped to its activity).
 */
class FaqViewModel : ViewModel() {
    /** True shows the feedback list (and reloads it), false the FAQ page. */
    val turnToChat = MutableLiveData<Boolean>()
    val questionList = MutableLiveData<MutableList<JsonElement>>()
    /** The URL of an uploaded image for the web page; null when the upload failed. */
    val url = MutableLiveData<String?>()
    /** The images chosen for a new question, the last entry always the empty "add image" slot. */
    val urls = mutableListOf(ImgData(""))
    /** Set whenever urls changes. */
    val urlsChanged = MutableLiveData<Unit>()

    fun addUrl(data: ImgData) {
        // This inserts before the last entry so the "add image" slot stays last. For example,
        // [slot] becomes [a, slot].
        urls.add(urls.size - 1, data)
        urlsChanged.value = Unit
    }

    fun removeUrl(data: ImgData) {
        // This removes by identity, because ImgData has no equals. The same path picked twice is
        // two separate entries.
        urls.remove(data)
        urlsChanged.value = Unit
    }

    /** localPath: the picked image's content URI, empty for the "add image" slot. */
    class ImgData(val localPath: String)
}
