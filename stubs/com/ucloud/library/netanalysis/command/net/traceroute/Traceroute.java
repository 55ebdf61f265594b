// Stand-in for the UCloud net analysis SDK: a traceroute made of pings with growing TTL (see Ping); a hop that
// does not answer is "*". It stops at the target, after maxHops, or when the thread is interrupted.
package com.ucloud.library.netanalysis.command.net.traceroute;

import com.ucloud.library.netanalysis.command.net.ping.Ping;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public final class Traceroute {
    private Traceroute() {
    }

    /** null when host cannot be resolved. */
    public static TracerouteResult trace(String host, int maxHops, int timeoutMs) throws InterruptedException {
        long start = System.currentTimeMillis();
        InetAddress target;
        try {
            target = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return null;
        }
        List<TracerouteResult.Hop> hops = new ArrayList<>();
        boolean reached = false;
        for (int ttl = 1; ttl <= maxHops && !reached; ttl++) {
            if (Thread.interrupted()) throw new InterruptedException();
            Ping.Probe p = Ping.probe(target, ttl, timeoutMs);
            hops.add(new TracerouteResult.Hop(ttl, p.from == null ? "*" : p.from, p.delay));
            reached = p.reachedTarget;
        }
        return new TracerouteResult(host, target.getHostAddress(), hops, reached, start);
    }
}
