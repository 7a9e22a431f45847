package com.miberen.mapapp

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * Asks an NTP server (SNTP, RFC 4330, UDP port 123) for the current time.
 */
class NtpClient(private val port: Int = 123) {

    /**
     * Returns the server time corrected by half the round trip, in ms since 1970, and the round trip in ms.
     * The request is sent once with [timeoutMs] and, if no answer comes, once more with [retryTimeoutMs].
     *
     * @throws IOException when the host is unknown or no valid answer arrives
     */
    @Throws(IOException::class)
    fun requestTime(host: String, timeoutMs: Int, retryTimeoutMs: Int): LongArray {
        val address = InetAddress.getByName(host)
        return try {
            request(address, timeoutMs)
        } catch (e: SocketTimeoutException) {
            request(address, retryTimeoutMs)
        }
    }

    private fun request(address: InetAddress, timeoutMs: Int): LongArray {
        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMs
            val buffer = ByteArray(PACKET_SIZE)
            // LI = 0, version 3, mode 3 (client)
            buffer[0] = (3 shl 3 or 3).toByte()
            val requestTime = System.currentTimeMillis()
            writeTimestamp(buffer, TRANSMIT_OFFSET, requestTime)
            socket.send(DatagramPacket(buffer, buffer.size, address, port))

            val response = DatagramPacket(buffer, buffer.size)
            socket.receive(response)
            val responseTime = System.currentTimeMillis()

            val mode = buffer[0].toInt() and 0x7
            if (mode != 4 && mode != 5) throw IOException("Unexpected NTP mode $mode")
            val stratum = buffer[1].toInt() and 0xff
            if (stratum == 0 || stratum > 15) throw IOException("Unusable NTP stratum $stratum")

            val receiveTime = readTimestamp(buffer, RECEIVE_OFFSET)
            val transmitTime = readTimestamp(buffer, TRANSMIT_OFFSET)
            val roundTrip = (responseTime - requestTime) - (transmitTime - receiveTime)
            val offset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2
            return longArrayOf(responseTime + offset, roundTrip)
        }
    }

    private fun readTimestamp(buffer: ByteArray, offset: Int): Long {
        val seconds = read32(buffer, offset)
        val fraction = read32(buffer, offset + 4)
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000L / 0x100000000L
    }

    private fun read32(buffer: ByteArray, offset: Int): Long {
        var value = 0L
        for (i in 0 until 4) value = (value shl 8) or (buffer[offset + i].toLong() and 0xff)
        return value
    }

    private fun writeTimestamp(buffer: ByteArray, offset: Int, time: Long) {
        val seconds = time / 1000 + OFFSET_1900_TO_1970
        val fraction = (time % 1000) * 0x100000000L / 1000
        for (i in 0 until 4) {
            buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
            buffer[offset + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
        }
    }

    private companion object {
        const val PACKET_SIZE = 48
        const val RECEIVE_OFFSET = 32
        const val TRANSMIT_OFFSET = 40
        /** Seconds from 1 Jan 1900 (NTP epoch) to 1 Jan 1970. */
        const val OFFSET_1900_TO_1970 = 2208988800L
    }
}
