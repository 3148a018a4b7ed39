package com.draviza.sdk.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The account name of a login that just succeeded on the login screen. */
class BaseViewModel : ViewModel() {
    /**
     * As LiveData, it gives an observer that subscribes later the last saved name.
     */
    val saveString = MutableLiveData<String>()
}
