/*
 * ViewModel that holds a MobileCache in MutableLiveData so lifecycle-aware observers see updates.
 */
package com.draviza.sdk.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MobileViewModel : ViewModel() {
    var cache: MutableLiveData<MobileCache> = MutableLiveData()
}
