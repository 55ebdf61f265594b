/*
 * Exposes an observable account string, initially unset, kept across configuration changes.
 */
package com.draviza.sdk.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class BBGLoginViewModel: ViewModel() {
    var account = MutableLiveData<String>()
}
