package com.draviza.sdk.util

import android.app.Activity
import com.ucloud.library.netanalysis.UCNetAnalysisManager
import com.ucloud.library.netanalysis.callback.OnSdkListener

/**
 * Runs one network analysis with the UCloud manager: registers the listener, then pings and traces the given
 * addresses. Reports reach the listener from the manager's worker thread: onRegister first, then one
 * onReportPing per address (null when no address was given), then one onReportTrace per address.
 */
object NetAnalysisUtil {
    private var manager: UCNetAnalysisManager? = null

    /**
     * Starts a run; a run still going is stopped first. [map] holds the caller's own fields, kept with the
     * reports; blank entries of [ips] are skipped.
     */
    @Synchronized
    fun registerAndStart(
        activity: Activity,
        map: HashMap<String, String>,
        ips: ArrayList<String>,
        listener: OnSdkListener
    ) {
        // Destroyed first, so the earlier run's listener gets nothing more, as after unregister.
        manager?.destroy()
        // Application context, so the manager holds no Activity once the screen is gone.
        val m = UCNetAnalysisManager.createManager(activity.applicationContext)
        manager = m
        // Addresses and listener are set before analyse starts the run.
        m.setCustomIps(ips)
        m.register(listener, map)
        m.analyse()
    }

    /** Stops the run: nothing more is reported to its listener. */
    @Synchronized
    fun unregister() {
        manager?.destroy()
        manager = null
    }
}
