// Stand-in for the UCloud net analysis SDK (com.ucloud.library.netanalysis), not served by any registry: what the
// manager reports. Calls come from the manager's worker thread.
package com.ucloud.library.netanalysis.callback;

import com.ucloud.library.netanalysis.command.net.ping.PingResult;
import com.ucloud.library.netanalysis.command.net.traceroute.TracerouteResult;
import com.ucloud.library.netanalysis.module.UCNetworkInfo;
import com.ucloud.library.netanalysis.module.UCSdkStatus;

public interface OnSdkListener {
    void onRegister(UCSdkStatus status);

    /** One per analysed address; null when there was no address to ping. */
    void onReportPing(PingResult pingResult);

    /** One per analysed address, after the pings; null when the address could not be resolved. */
    void onReportTrace(TracerouteResult tracerouteResult);

    void onNetworkStatusChanged(UCNetworkInfo networkInfo);
}
