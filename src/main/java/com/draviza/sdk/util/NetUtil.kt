/*
 * Reads the current connection state on every call, nothing cached, and turns the NetworkInfo type
 * into a short label, with cellular links split further by their radio subtype.
 */
package com.draviza.sdk.util

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

object NetUtil {
    /**
     * The active network as "wifi", "2g", "3g", "4g", "5g", "mobile", "ethernet" or "none".
     */
    @JvmStatic
    fun netType(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        // A network that exists but is still connecting or has dropped is also reported as none.
        if (info == null || !info.isConnected) return "none"
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> "wifi"
            ConnectivityManager.TYPE_ETHERNET -> "ethernet"
            ConnectivityManager.TYPE_MOBILE -> when (info.subtype) {
                // Subtypes are grouped by generation, so HSPAP gives 3g; any subtype not listed
                // here, such as an unknown one, falls back to mobile.
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT -> "2g"
                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_HSPAP -> "3g"
                TelephonyManager.NETWORK_TYPE_LTE -> "4g"
                TelephonyManager.NETWORK_TYPE_NR -> "5g"
                else -> "mobile"
            }
            else -> "other"
        }
    }
}
