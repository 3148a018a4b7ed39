package com.draviza.sdk.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Hands the phone and password just registered or reset to the open phone-login dialog. */
class MobileViewModel : ViewModel() {
    /**
     * As LiveData, it gives an observer that subscribes later the last hand-off.
     */
    val cache = MutableLiveData<MobileCache>()
}
