package com.draviza.sdk.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** A remembered own account the user removed from the list. */
class BBGLoginViewModel : ViewModel() {
    /**
     * As LiveData, it gives an observer that subscribes later the last removed account.
     */
    val account = MutableLiveData<String>()
}
