// Stand-in for the UCloud net analysis SDK (com.ucloud.library.netanalysis), not served by any registry: the
// manager. It really measures: analyse() pings each custom address (PING_COUNT pings, PING_TIMEOUT_MS each) and
// reports each PingResult, then traces each address and reports each TracerouteResult. Registration reports
// onRegister and the current network, and later network changes. Reports come from the manager's worker thread;
// after unregister() nothing more is reported and running work stops.
package com.ucloud.library.netanalysis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import com.ucloud.library.netanalysis.callback.OnSdkListener;
import com.ucloud.library.netanalysis.command.net.ping.Ping;
import com.ucloud.library.netanalysis.command.net.ping.PingResult;
import com.ucloud.library.netanalysis.command.net.traceroute.Traceroute;
import com.ucloud.library.netanalysis.command.net.traceroute.TracerouteResult;
import com.ucloud.library.netanalysis.module.UCNetworkInfo;
import com.ucloud.library.netanalysis.module.UCSdkStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class UCNetAnalysisManager {
    private static final String TAG = "UCNetAnalysisStandIn";
    public static final int PING_COUNT = 3;
    public static final int PING_TIMEOUT_MS = 1000;
    public static final int TRACE_MAX_HOPS = 30;

    private static UCNetAnalysisManager instance;

    private final Context context;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "uc-net-analysis");
        t.setDaemon(true);
        return t;
    });
    private final List<String> customIps = new ArrayList<>();
    private volatile OnSdkListener listener;
    private volatile Map<String, String> userDefined = Collections.emptyMap();
    private volatile UCNetworkInfo lastNetwork;
    private ConnectivityManager.NetworkCallback networkCallback;
    private volatile boolean destroyed;

    private UCNetAnalysisManager(Context context) {
        this.context = context;
    }

    /** The manager of the process (a new one after destroy()). */
    public static synchronized UCNetAnalysisManager createManager(Context context) {
        if (context == null) throw new IllegalArgumentException("context is null");
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new UCNetAnalysisManager(app != null ? app : context);
        }
        return instance;
    }

    /** Registers the listener (replacing any earlier one) with the caller's own fields, kept with the reports. */
    public void register(OnSdkListener listener, Map<String, String> userDefined) {
        if (listener == null) throw new IllegalArgumentException("listener is null");
        this.listener = listener;
        this.userDefined = userDefined == null ? Collections.emptyMap() : new HashMap<>(userDefined);
        if (!run(() -> {
            if (this.listener != listener) return;
            listener.onRegister(UCSdkStatus.REGISTER_SUCCESS);
            reportNetwork();
        })) {
            listener.onRegister(UCSdkStatus.REGISTER_FAILED);
            return;
        }
        watchNetwork();
    }

    public Map<String, String> getUserDefined() {
        return userDefined;
    }

    /** The addresses analyse() measures; blank entries are skipped. */
    public synchronized void setCustomIps(List<String> ips) {
        customIps.clear();
        if (ips == null) return;
        for (String ip : ips) {
            if (ip != null && !ip.trim().isEmpty() && !customIps.contains(ip.trim())) customIps.add(ip.trim());
        }
    }

    /** Pings, then traces, every custom address; with none, reports a null PingResult. */
    public void analyse() {
        List<String> targets;
        synchronized (this) {
            targets = new ArrayList<>(customIps);
        }
        run(() -> {
            try {
                if (targets.isEmpty()) {
                    OnSdkListener l = listener;
                    if (l != null) l.onReportPing(null);
                    return;
                }
                for (String target : targets) {
                    PingResult result = Ping.ping(target, PING_COUNT, PING_TIMEOUT_MS);
                    Log.i(TAG, String.valueOf(result));
                    OnSdkListener l = listener;
                    if (l == null) return;
                    l.onReportPing(result);
                }
                for (String target : targets) {
                    TracerouteResult result = Traceroute.trace(target, TRACE_MAX_HOPS, PING_TIMEOUT_MS);
                    Log.i(TAG, String.valueOf(result));
                    OnSdkListener l = listener;
                    if (l == null) return;
                    l.onReportTrace(result);
                }
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /** Stops reporting; running measurements end at their next step. */
    public void unregister() {
        listener = null;
        unwatchNetwork();
    }

    /** Unregisters and stops the worker; createManager makes a new manager afterwards. */
    public void destroy() {
        unregister();
        destroyed = true;
        worker.shutdownNow();
        synchronized (UCNetAnalysisManager.class) {
            if (instance == this) instance = null;
        }
    }

    private boolean run(Runnable task) {
        if (destroyed) return false;
        try {
            worker.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /** Reports the network when it differs from the last one reported. Runs on the worker. */
    private void reportNetwork() {
        UCNetworkInfo now = UCNetworkInfo.current(context);
        OnSdkListener l = listener;
        if (l == null || now.equals(lastNetwork)) return;
        lastNetwork = now;
        l.onNetworkStatusChanged(now);
    }

    private synchronized void watchNetwork() {
        if (networkCallback != null) return;
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                run(UCNetAnalysisManager.this::reportNetwork);
            }

            @Override
            public void onLost(Network network) {
                run(UCNetAnalysisManager.this::reportNetwork);
            }
        };
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            cm.registerDefaultNetworkCallback(callback);
            networkCallback = callback;
        } catch (RuntimeException e) { // no right to read the network state: changes go unreported
            Log.w(TAG, "cannot watch the network: " + e);
        }
    }

    private synchronized void unwatchNetwork() {
        if (networkCallback == null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.unregisterNetworkCallback(networkCallback);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot stop watching the network: " + e);
        }
        networkCallback = null;
        lastNetwork = null;
    }
}
