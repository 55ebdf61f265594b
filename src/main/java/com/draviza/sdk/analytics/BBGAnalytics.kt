/*
 * Sets up BI analytics from a context. initConfig fills the shared Environment fields from package
 * resources, device utilities and the caller's versions, then saves the versions. It also
 * registers a network-change receiver and starts the NTP lookup, the ip lookup and the upload.
 * trace, uploadToBBG and getEnvironment pass straight through to TraceUtil and TransmitUtil.
 */
package com.draviza.sdk.analytics

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.draviza.nobunaga.gp.asia.BuildConfig
import com.draviza.sdk.analytics.model.BBGEvent
import com.draviza.sdk.analytics.model.Environment
import com.draviza.sdk.analytics.receiver.NetChangedReceiver
import com.draviza.sdk.analytics.util.IdsUtil
import com.draviza.sdk.analytics.util.TraceUtil
import com.draviza.sdk.analytics.util.TransmitUtil
import com.draviza.sdk.util.ContextUtil
import com.draviza.sdk.util.DeviceUtil
import com.draviza.sdk.util.NetUtil
import com.draviza.sdk.util.NtpUtil
import com.draviza.sdk.util.PackageUtil
import com.draviza.sdk.util.SharePrefUtil
import java.io.File

/**
 * Front of the BI analytics: fills the Environment, then traces events and uploads them to the
 * analytics server.
 */
object BBGAnalytics {
    /**
     * This stays null until the first initConfig; the null check there keeps a repeated call from
     * registering a second receiver.
     */
    private var netReceiver: NetChangedReceiver? = null

    fun initConfig(context: Context, clientVersion: String, serverVersion: String, versionStage: String, distributor: String) {
        // The application context is used throughout, so the receiver registered below is tied to
        // the application, not to the activity passed in.
        val app = context.applicationContext
        ContextUtil.init(app)
        Environment.url = PackageUtil.analyticsUrl(app)
        Environment.gameId = PackageUtil.gameId(app)
        Environment.packageId = PackageUtil.packageId(app)
        Environment.channel = PackageUtil.channel(app)
        Environment.packageName = PackageUtil.packageName(app)
        Environment.versionStage = versionStage
        Environment.clientVersion = clientVersion
        Environment.serverVersion = serverVersion
        Environment.sdkVersion = BuildConfig.VERSION_NAME
        Environment.distributor = distributor
        Environment.adId = DeviceUtil.adId(app)
        Environment.deviceId = IdsUtil.getIds(app)
        Environment.deviceModel = DeviceUtil.deviceModel()
        Environment.resolution = DeviceUtil.resolution(app)
        Environment.os = DeviceUtil.os()
        Environment.osVersion = DeviceUtil.osVersion(app)
        Environment.network = NetUtil.netType(app)
        // The trace file lives in the external files dir, or in the internal files dir when
        // getExternalFilesDir returns null because storage is unavailable.
        Environment.log = File(app.getExternalFilesDir(null) ?: app.filesDir, "bb_trace").path
        // This runs after channel, gameId and packageId are filled, since it passes them from
        // Environment.
        SharePrefUtil.saveVersion(app, clientVersion, serverVersion, versionStage, Environment.channel,
            Environment.gameId, Environment.packageId, distributor)
        if (netReceiver == null) {
            netReceiver = NetChangedReceiver()
            app.registerReceiver(netReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
        // TraceUtil receives the NTP time only through this callback.
        NtpUtil.getNtp { TraceUtil.setNtp(it) }
        TransmitUtil.getIp()
        TransmitUtil.multiTransmit()
    }

    fun trace(event: BBGEvent): String = TraceUtil.setTrace(event)

    fun uploadToBBG(data: String) = TransmitUtil.bbgTransmit(data)

    fun getEnvironment(): String = TraceUtil.getEnvironment()
}
