// Stand-in for the UCloud net analysis SDK: sends real pings. It runs the system `ping -c 1 -W <s> [-t <ttl>]`
// when the device has one and parses its answer; without it (or if it cannot start) it uses
// InetAddress.isReachable with the same TTL and times the round trip itself.
package com.ucloud.library.netanalysis.command.net.ping;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Ping {
    private static final Pattern REPLY = Pattern.compile("bytes from (\\S+?):?\\s.*?time[=<]\\s*([0-9.]+)\\s*ms");
    private static final Pattern FROM = Pattern.compile("^From (\\S+?):?(\\s|$)", Pattern.CASE_INSENSITIVE);

    /** The answer to one probe: who answered (null: nobody), in how many ms, and whether it was the target. */
    public static final class Probe {
        public final String from;
        public final float delay;
        public final boolean reachedTarget;

        Probe(String from, float delay, boolean reachedTarget) {
            this.from = from;
            this.delay = delay;
            this.reachedTarget = reachedTarget;
        }
    }

    private static volatile String pingPath = findPing();

    private Ping() {
    }

    /** Pings host count times, each waiting at most timeoutMs; the host is resolved once. */
    public static PingResult ping(String host, int count, int timeoutMs) throws InterruptedException {
        long start = System.currentTimeMillis();
        InetAddress target;
        try {
            target = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return new PingResult(host, null, 0, new ArrayList<>(), start);
        }
        List<Float> delays = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Probe p = probe(target, 64, timeoutMs);
            if (p.reachedTarget) delays.add(p.delay);
        }
        return new PingResult(host, target.getHostAddress(), count, delays, start);
    }

    /** One probe with the given TTL. */
    public static Probe probe(InetAddress target, int ttl, int timeoutMs) throws InterruptedException {
        String path = pingPath;
        if (path != null) {
            try {
                Probe p = systemPing(path, target, ttl, timeoutMs);
                if (p != null) return p;
            } catch (IOException e) {
                // cannot run it
            }
            pingPath = null; // the system ping does not work here: use isReachable from now on
        }
        return isReachable(target, ttl, timeoutMs);
    }

    /** null when the system ping failed in a way that says it cannot be used here. */
    private static Probe systemPing(String path, InetAddress target, int ttl, int timeoutMs)
            throws IOException, InterruptedException {
        String ip = target.getHostAddress();
        int seconds = Math.max(1, (timeoutMs + 999) / 1000);
        ProcessBuilder pb = new ProcessBuilder(path, "-n", "-c", "1", "-W", String.valueOf(seconds),
                "-t", String.valueOf(ttl), ip).redirectErrorStream(true);
        long t0 = System.nanoTime();
        Process process = pb.start();
        try {
            List<String> lines = new ArrayList<>();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) lines.add(line);
            }
            if (!process.waitFor(seconds + 2L, TimeUnit.SECONDS)) process.destroyForcibly();
            int exit = process.isAlive() ? -1 : process.exitValue();
            float elapsed = (System.nanoTime() - t0) / 1_000_000f;
            for (String line : lines) {
                Matcher m = REPLY.matcher(line);
                if (m.find()) return new Probe(m.group(1), Float.parseFloat(m.group(2)), true);
            }
            for (String line : lines) {
                Matcher m = FROM.matcher(line.trim());
                if (m.find()) return new Probe(m.group(1), elapsed, m.group(1).equals(ip));
            }
            // exit 0: answered, 1: no answer, -1: killed after the wait; anything else says this ping cannot be
            // used here (options, rights)
            return exit == 0 || exit == 1 || exit == -1 ? new Probe(null, -1, false) : null;
        } finally {
            process.destroy();
        }
    }

    private static Probe isReachable(InetAddress target, int ttl, int timeoutMs) throws InterruptedException {
        if (Thread.interrupted()) throw new InterruptedException();
        long t0 = System.nanoTime();
        boolean reached;
        try {
            reached = target.isReachable(null, ttl, timeoutMs);
        } catch (IOException e) {
            reached = false;
        }
        float elapsed = (System.nanoTime() - t0) / 1_000_000f;
        return reached ? new Probe(target.getHostAddress(), elapsed, true) : new Probe(null, -1, false);
    }

    private static String findPing() {
        List<String> dirs = new ArrayList<>();
        String path = System.getenv("PATH");
        if (path != null) {
            for (String d : path.split(File.pathSeparator)) if (!d.isEmpty()) dirs.add(d);
        }
        for (String d : new String[]{"/system/bin", "/system/xbin", "/bin", "/usr/bin", "/sbin", "/usr/sbin"}) {
            if (!dirs.contains(d)) dirs.add(d);
        }
        for (String d : dirs) {
            File f = new File(d, "ping");
            if (f.isFile() && f.canExecute()) return f.getPath();
        }
        return null;
    }
}
