// Stand-in for the UCloud net analysis SDK: the pings sent to one address and their round trips.
package com.ucloud.library.netanalysis.command.net.ping;

import java.util.Collections;
import java.util.List;

public class PingResult {
    private final String targetHost;
    private final String targetIp;
    private final int sent;
    private final List<Float> delays;
    private final long timestamp;

    public PingResult(String targetHost, String targetIp, int sent, List<Float> delays, long timestamp) {
        this.targetHost = targetHost;
        this.targetIp = targetIp;
        this.sent = sent;
        this.delays = Collections.unmodifiableList(delays);
        this.timestamp = timestamp;
    }

    /** The host as given. */
    public String getTargetHost() {
        return targetHost;
    }

    /** The address pinged; null when the host could not be resolved. */
    public String getTargetIp() {
        return targetIp;
    }

    public int getSent() {
        return sent;
    }

    public int getReceived() {
        return delays.size();
    }

    /** Round trips of the answered pings, in ms. */
    public List<Float> getDelays() {
        return delays;
    }

    /** Lost pings, in percent. */
    public int lossRate() {
        return sent == 0 ? 100 : Math.round(100f * (sent - delays.size()) / sent);
    }

    /** The mean round trip in whole ms, rounded; -1 when no ping was answered. */
    public int averageDelay() {
        if (delays.isEmpty()) return -1;
        float sum = 0;
        for (float d : delays) sum += d;
        return Math.round(sum / delays.size());
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "PingResult(" + targetHost + " " + targetIp + ", " + delays.size() + "/" + sent + " answered, delays "
                + delays + " ms, average " + averageDelay() + " ms)";
    }
}
