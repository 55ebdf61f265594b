package com.draviza.sdk.util

import com.draviza.sdk.model.TraceRouteBean
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Traceroute with the system `ping`: one echo request per TTL from 1 up, so each router on the way
 * answers "Time to live exceeded" from its own address, until the destination itself replies or
 * [MAX_HOPS] is reached. The round trip of an intermediate hop is measured by pinging that hop.
 *
 * Runs on its own thread; the listener is called on that thread, in hop order. Starting a new
 * trace stops the one still running, which then reports nothing more.
 */
class TraceRouteUtil private constructor() {

    interface TraceRouteListener {
        fun onNetTraceUpdated(traceRouteBean: TraceRouteBean.TraceRouteDataBean)

        /**
         * @param status true when the destination answered, false when it was not reached (or the
         * host could not be resolved, or ping could not run).
         */
        fun onNetTraceFinished(status: Boolean)
    }

    /**
     * One daemon thread: traces run one after another, and a running trace does not keep the JVM
     * alive.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "BBGSDK-traceroute").apply { isDaemon = true }
    }
    /**
     * Bumped by every start; a trace whose number is no longer current stops reporting.
     */
    private val generation = AtomicInteger()

    /**
     * @param host a host name or address; a URL is accepted too and its host is used.
     */
    fun startTraceRoute(host: String, listener: TraceRouteListener) {
        // Taken before queueing, so a trace still waiting in the executor is already stale once a
        // newer start arrives.
        val run = generation.incrementAndGet()
        executor.execute {
            val reached = try {
                trace(run, hostOf(host), listener)
            } catch (e: Exception) {
                LogUtil.e("traceroute $host failed: $e")
                false
            }
            // A superseded trace never gets onNetTraceFinished, so each current trace reports at
            // most one finish.
            if (run == generation.get()) {
                listener.onNetTraceFinished(reached)
            }
        }
    }

    private fun trace(run: Int, host: String, listener: TraceRouteListener): Boolean {
        if (host.isEmpty()) return false
        // Resolved once, so every hop pings the same address even when the name maps to several.
        // An unknown name throws and the caller reports false.
        val target = InetAddress.getByName(host).hostAddress ?: return false
        for (ttl in 1..MAX_HOPS) {
            // Checked around each ping, since one ping can take seconds and a newer start may
            // arrive meanwhile.
            if (run != generation.get()) return false
            // Ping could not run at all: the trace ends unreached, with no hop for this TTL.
            val reply = ping(target, ttl) ?: return false
            if (run != generation.get()) return false
            if (reply.reached) {
                // When the reply line gave no address, the resolved target is reported.
                listener.onNetTraceUpdated(TraceRouteBean.TraceRouteDataBean(ttl, reply.ip ?: target, reply.time, true))
                return true
            }
            // A "Time to live exceeded" reply carries no round trip, so the hop is pinged once
            // more without TTL; no answer leaves time null. A silent hop (ip null) gets neither.
            val time = reply.ip?.let { ping(it, null)?.takeIf { r -> r.reached }?.time }
            if (run != generation.get()) return false
            listener.onNetTraceUpdated(TraceRouteBean.TraceRouteDataBean(ttl, reply.ip, time))
            // A router that reports the destination unreachable ends the trace, as traceroute's !H.
            if (reply.unreachable) return false
        }
        // The destination did not answer within MAX_HOPS.
        return false
    }

    /**
     * The answer to one echo request: [reached] when the pinged address itself replied, [ip] the
     * address that answered (a router, when the TTL ran out first), [time] the round trip in ms,
     * [unreachable] when a router answered that the destination can't be reached.
     * Null when ping could not run at all.
     */
    private class PingReply(val reached: Boolean, val ip: String?, val time: Float?, val unreachable: Boolean = false)

    private fun ping(address: String, ttl: Int?): PingReply? {
        /**
         * -c 1 sends one request, -W is the reply wait in seconds, -t sets the TTL.
         */
        val command = mutableListOf(PING, "-c", "1", "-W", TIMEOUT_SECONDS.toString())
        if (ttl != null) {
            command += listOf("-t", ttl.toString())
        }
        command += address
        val process = try {
            // stderr is merged, so what ping writes there is parsed too and that pipe cannot fill
            // up unread.
            ProcessBuilder(command).redirectErrorStream(true).start()
        } catch (e: Exception) {
            LogUtil.e("traceroute: cannot run ping: $e")
            return null
        }
        try {
            // readLines returns only when ping closes its output; waitFor then only reaps it. The
            // extra 4 s covers start-up beyond the -W wait.
            val output = BufferedReader(InputStreamReader(process.inputStream)).use { it.readLines() }
            if (!process.waitFor(TIMEOUT_SECONDS + 4L, TimeUnit.SECONDS)) {
                process.destroy()
            }
            return parse(output)
        } finally {
            // Has no effect on a finished process; it also stops ping if reading threw.
            process.destroy()
        }
    }

    companion object {
        /**
         * Same as traceroute's default limit of 30 hops.
         */
        private const val MAX_HOPS = 30
        /**
         * Whole seconds, as -W takes.
         */
        private const val TIMEOUT_SECONDS = 1
        private const val PING = "ping"

        // "64 bytes from 10.0.0.1: icmp_seq=1 ttl=64 time=0.05 ms", or "... from name (10.0.0.1): ..."
        private val ECHO_REPLY = Regex("""bytes from\s+(?:\S+\s+\()?([0-9A-Fa-f:.%]+?)\)?:?\s.*?time[=<]\s*([0-9.]+)""")
        // "From 10.0.0.1 icmp_seq=1 Time to live exceeded", or "From name (10.0.0.1): ..."
        private val FROM = Regex("""^From\s+(?:\S+\s+\()?([0-9A-Fa-f:.%]+?)\)?:?\s""")

        /**
         * Kotlin's lazy is synchronized, so concurrent first calls share one instance.
         */
        private val sharedInstance by lazy { TraceRouteUtil() }

        @JvmStatic
        fun getInstance(): TraceRouteUtil = sharedInstance

        private fun parse(lines: List<String>): PingReply {
            for (line in lines) {
                // An echo reply anywhere wins over From lines: the pinged address itself answered.
                ECHO_REPLY.find(line)?.let {
                    return PingReply(true, it.groupValues[1], it.groupValues[2].toFloatOrNull())
                }
            }
            for (line in lines) {
                // Trimmed because FROM is anchored at the line start. The first From line names
                // the router; "Unreachable" in it marks the destination unreachable.
                FROM.find(line.trim())?.let {
                    return PingReply(false, it.groupValues[1], null, line.contains("Unreachable", ignoreCase = true))
                }
            }
            // Neither form: the hop stayed silent, like traceroute's "*", and is reported with no
            // address.
            return PingReply(false, null, null)
        }

        private fun hostOf(input: String): String {
            val text = input.trim()
            // With a scheme, the URI's host is used. A bad URL or one without a host gives "",
            // which trace reports as not reached.
            if (text.contains("://")) {
                return try {
                    URI(text).host ?: ""
                } catch (e: Exception) {
                    ""
                }
            }
            // "example.com/path" or "example.com:443": keep the host part (an IPv6 address has
            // several colons and is kept whole).
            val noPath = text.substringBefore('/')
            return if (noPath.count { it == ':' } == 1) noPath.substringBefore(':') else noPath
        }
    }
}
