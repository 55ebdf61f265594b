/*
 * Exposes an observable saveString value, initially unset, kept across configuration changes.
 */
package com.draviza.sdk.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class BaseViewModel: ViewModel() {
    var saveString = MutableLiveData<String>()
}
