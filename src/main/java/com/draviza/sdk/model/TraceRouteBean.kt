package com.draviza.sdk.model

/**
 * Traceroute results; each hop is reported on its own as a [TraceRouteDataBean].
 */
class TraceRouteBean {

    /**
     * One hop: its number (the TTL that reached it), the address that answered (null when none
     * answered in time), the round trip to that address in milliseconds (null when not measured),
     * and whether it is the destination itself.
     */
    data class TraceRouteDataBean(
        val hop: Int,
        val ip: String?,
        val time: Float?,
        val isDestination: Boolean = false
    ) {
        override fun toString(): String {
            val address = ip ?: "*"
            // Locale.US keeps the decimal point a dot: 12.5 gives "12.500 ms"; a missing address
            // or time prints *.
            val rtt = time?.let { String.format(java.util.Locale.US, "%.3f ms", it) } ?: "*"
            return "$hop  $address  $rtt"
        }
    }
}
