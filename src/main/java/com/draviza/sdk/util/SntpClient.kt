/*
 * Gets network time from one SNTP exchange: requestTime writes the local send time into a 48-byte
 * client packet, reads the reply back into the same buffer, and works out the clock offset from
 * its timestamps into ntpTime. The helpers convert between milliseconds since 1970 and NTP's 32.32
 * fixed-point seconds since 1900.
 */
package com.draviza.sdk.util

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * A simple SNTP client (RFC 4330): one request to port 123, and the server's time corrected by
 * half the round trip.
 */
class SntpClient {
    /** The time from the last successful request, in milliseconds since 1970. */
    var ntpTime: Long = 0
        private set

    fun requestTime(host: String, timeoutMs: Int): Boolean {
        return try {
            DatagramSocket().use { socket ->
                socket.soTimeout = timeoutMs
                val address = InetAddress.getByName(host)
                val buffer = ByteArray(NTP_PACKET_SIZE)
                // The first byte packs mode 3 (client) in the low three bits and version 3 above
                // them: 3 or 24 = 27.
                buffer[0] = (NTP_MODE_CLIENT or (NTP_VERSION shl 3)).toByte()
                val requestTime = System.currentTimeMillis()
                writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime)
                socket.send(DatagramPacket(buffer, buffer.size, address, NTP_PORT))
                val response = DatagramPacket(buffer, buffer.size)
                socket.receive(response)
                val responseTime = System.currentTimeMillis()
                // The reply overwrites the request, and its originate field echoes the transmit
                // time written above.
                val originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET)
                val receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET)
                val transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET)
                // A zero transmit stamp means the server gave no time; ntpTime keeps its earlier
                // value.
                if (transmitTime == 0L) return false
                // Example: sent at 1000, received by the server at 1510, answered at 1520, back at
                // 1040 gives ((510) + (480)) / 2 = 495, so ntpTime = 1535.
                val clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2
                ntpTime = responseTime + clockOffset
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun read32(buffer: ByteArray, offset: Int): Long {
        var value = 0L
        for (i in 0 until 4) value = (value shl 8) or (buffer[offset + i].toLong() and 0xff)
        return value
    }

    private fun readTimeStamp(buffer: ByteArray, offset: Int): Long {
        val seconds = read32(buffer, offset)
        val fraction = read32(buffer, offset + 4)
        if (seconds == 0L && fraction == 0L) return 0
        // The fraction counts units of 2^-32 s, so 0x80000000 gives 500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000L / 0x100000000L
    }

    private fun writeTimeStamp(buffer: ByteArray, offset: Int, time: Long) {
        val seconds = time / 1000 + OFFSET_1900_TO_1970
        val fraction = (time % 1000) * 0x100000000L / 1000
        for (i in 0 until 4) buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
        for (i in 0 until 4) buffer[offset + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
    }

    private companion object {
        const val NTP_PORT = 123
        const val NTP_PACKET_SIZE = 48
        const val NTP_MODE_CLIENT = 3
        const val NTP_VERSION = 3
        const val ORIGINATE_TIME_OFFSET = 24
        const val RECEIVE_TIME_OFFSET = 32
        const val TRANSMIT_TIME_OFFSET = 40
        /**
         * Seventy years of 365 days plus the 17 leap days between 1900 and 1970, in seconds.
         */
        const val OFFSET_1900_TO_1970 = (365L * 70L + 17L) * 24L * 60L * 60L
    }
}
