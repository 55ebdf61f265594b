/*
 * Collects device details and identifiers for the SDK: screen size, OS version, model, and several
 * hardware and account IDs. deviceId fills the shared Device object with IMEI, Android ID, serial
 * and a stored account UUID, then returns the first non-empty one. A Google ad ID beats all of
 * them, but only googleAdId sets it, on a background thread, so it wins only if that lookup
 * finished first. getUniqueId and getUUID build a separate, time-seeded hyphenated MD5 string.
 */
package com.draviza.sdk.util

import android.Manifest.permission.READ_PHONE_STATE
import android.content.Context
import android.content.Context.TELEPHONY_SERVICE
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import com.appsflyer.AppsFlyerLib
import com.draviza.sdk.model.Device
import com.google.android.gms.ads.identifier.AdvertisingIdClient

object DeviceUtil {

    fun adId(context: Context): String {
        // Returns the AppsFlyer UID for the app context, not the Google advertising ID.
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context.applicationContext).toString()
    }

    fun osVersion(context: Context): String = android.os.Build.VERSION.RELEASE

    fun resolution(context: Context): String {
        val dm = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // getRealMetrics reports the full physical display including system bars, giving strings
        // such as "1080x2340".
        windowManager.defaultDisplay.getRealMetrics(dm)
        return "${dm.widthPixels}x${dm.heightPixels}"
    }

    fun deviceModel(): String = android.os.Build.MODEL

    fun deviceId(context: Context): String {
        // Each call overwrites these Device fields, while Device.googleAdId is left to whatever
        // googleAdId last stored.
        Device.imei = imei(context)
        Device.androidId = androidId(context)
        Device.serial = serial(context)
        Device.uuid = SharePrefUtil.getAccountUUID(context)
        return when {
            // Preference order is ad ID, IMEI, Android ID, serial, then the stored account UUID.
            Device.googleAdId.isNotEmpty() -> Device.googleAdId
            Device.imei.isNotEmpty() -> Device.imei
            Device.androidId.isNotEmpty() -> Device.androidId
            Device.serial.isNotEmpty() -> Device.serial
            else -> Device.uuid
        }
    }

    fun googleAdId(context: Context, aid: (String) -> Unit) {
        // The advertising ID lookup blocks, so it runs on a new thread, and the callback is also
        // invoked on that thread, not the caller's.
        Thread {
            val adId = try {
                AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext).id.toString()
                    .also {
                        // A match throws on purpose, so the catch yields "" and Device.googleAdId
                        // keeps its earlier value.
                        if (it == "00000000-0000-0000-0000-000000000000") throw (Exception("can not get adId"))
                        Device.googleAdId = it
                    }

            } catch (e: Exception) {
                ""
            }
            return@Thread aid.invoke(adId)
        }.start()
    }

    fun imei(context: Context): String {
        return try {
            // Without READ_PHONE_STATE this returns "" directly, and any exception from the
            // telephony call also becomes "".
            return if (context.packageManager.checkPermission(
                    READ_PHONE_STATE,
                    context.packageName
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                (context.getSystemService(TELEPHONY_SERVICE) as TelephonyManager).deviceId
            } else ""
        } catch (e: Exception) {
            ""
        }
    }

    fun androidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun serial(context: Context): String = Build.SERIAL


    /**
     * 获取设备唯一id
     */
    fun getUniqueId(context: Context): String? {
        var uniqueId = ""
        try {
            uniqueId =
                if (context.packageManager.checkPermission(
                        READ_PHONE_STATE,
                        context.packageName
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    (context.getSystemService(TELEPHONY_SERVICE) as TelephonyManager).deviceId
                } else ""
            // Android ID is consulted only when the IMEI step produced exactly "".
            if ("" == uniqueId) {
                uniqueId =
                    Settings.Secure.getString(
                        context.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )
            }
        } catch (e: Exception) {
            // On an exception the chain restarts at Android ID, falling back to the build serial
            // if that is empty.
            uniqueId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            if ("" == uniqueId) {
                uniqueId = Build.SERIAL
            }
        }
        return uniqueId
    }


    /**
     * 获取uuid
     */
    fun getUUID(context: Context): String {
        // MD5 hex split into 8-4-4-4-12 groups
        val sb = StringBuffer().apply {
            append(Md5Util.getMD5(System.currentTimeMillis().toString() + getUniqueId(context)))
            // Inserting from the highest index down keeps earlier offsets valid. With 32 hex
            // characters, inserting at 20, 16, 12, then 8 produces the 8-4-4-4-12 grouping.
            insert(20, "-")
            insert(16, "-")
            insert(12, "-")
            insert(8, "-")
        }

        return sb.toString()
    }


    fun os(): String {
        // Always the fixed platform label, independent of the device.
        return "android"
    }
}
