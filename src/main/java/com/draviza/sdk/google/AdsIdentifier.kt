/*
 * Once DeviceUtil.googleAdId calls back, hands DeviceUtil.deviceId(context) to the caller's
 * callback.
 */
package com.draviza.sdk.google

import android.content.Context

import com.draviza.sdk.util.DeviceUtil

object AdsIdentifier {
    fun getAdid(context: Context, aid: (adv: String) -> Unit) {
        DeviceUtil.googleAdId(context) {
            aid.invoke(DeviceUtil.deviceId(context))
        }
    }
}
