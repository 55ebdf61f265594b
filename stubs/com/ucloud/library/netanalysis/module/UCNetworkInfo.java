// Stand-in for the UCloud net analysis SDK: the device's active network, read from ConnectivityManager.
package com.ucloud.library.netanalysis.module;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Objects;

public class UCNetworkInfo {
    public enum NetworkType { NONE, WIFI, MOBILE, ETHERNET, OTHER, UNKNOWN }

    private final NetworkType networkType;
    private final String typeName;
    private final boolean connected;

    public UCNetworkInfo(NetworkType networkType, String typeName, boolean connected) {
        this.networkType = networkType;
        this.typeName = typeName;
        this.connected = connected;
    }

    /** The active network now; UNKNOWN when the app may not read the network state. */
    @SuppressWarnings("deprecation")
    public static UCNetworkInfo current(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) return new UCNetworkInfo(NetworkType.NONE, "", false);
            NetworkType type;
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    type = NetworkType.WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    type = NetworkType.MOBILE;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    type = NetworkType.ETHERNET;
                    break;
                default:
                    type = NetworkType.OTHER;
            }
            return new UCNetworkInfo(type, info.getTypeName() == null ? "" : info.getTypeName(), true);
        } catch (SecurityException e) {
            return new UCNetworkInfo(NetworkType.UNKNOWN, "", false);
        }
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UCNetworkInfo)) return false;
        UCNetworkInfo other = (UCNetworkInfo) o;
        return networkType == other.networkType && connected == other.connected
                && Objects.equals(typeName, other.typeName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(networkType, typeName, connected);
    }

    @Override
    public String toString() {
        return "UCNetworkInfo(" + networkType + ", " + typeName + ", connected=" + connected + ")";
    }
}
