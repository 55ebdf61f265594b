// Stand-in for the UCloud net analysis SDK: the hops found on the way to one address.
package com.ucloud.library.netanalysis.command.net.traceroute;

import java.util.Collections;
import java.util.List;

public class TracerouteResult {
    /** One hop: the address that answered at that TTL ("*" when none did) and its round trip in ms (-1 if none). */
    public static class Hop {
        private final int ttl;
        private final String ip;
        private final float delay;

        public Hop(int ttl, String ip, float delay) {
            this.ttl = ttl;
            this.ip = ip;
            this.delay = delay;
        }

        public int getTtl() {
            return ttl;
        }

        public String getIp() {
            return ip;
        }

        public float getDelay() {
            return delay;
        }

        @Override
        public String toString() {
            return ttl + " " + ip + (delay < 0 ? "" : " " + delay + " ms");
        }
    }

    private final String targetHost;
    private final String targetIp;
    private final List<Hop> hops;
    private final boolean reached;
    private final long timestamp;

    public TracerouteResult(String targetHost, String targetIp, List<Hop> hops, boolean reached, long timestamp) {
        this.targetHost = targetHost;
        this.targetIp = targetIp;
        this.hops = Collections.unmodifiableList(hops);
        this.reached = reached;
        this.timestamp = timestamp;
    }

    public String getTargetHost() {
        return targetHost;
    }

    public String getTargetIp() {
        return targetIp;
    }

    public List<Hop> getHops() {
        return hops;
    }

    /** Whether the last hop is the target itself. */
    public boolean isReached() {
        return reached;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "TracerouteResult(" + targetHost + " " + targetIp + ", reached=" + reached + ", hops " + hops + ")";
    }
}
