package ru.brivora.utils

import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.apache.commons.net.ntp.NTPUDPClient

/**
 * Asks an NTP server for the time on a thread of its own; the listener gets the result.
 */
object SNTPClient {

    const val NTP_HOST = "pool.ntp.org"

    private const val TIMEOUT_MS = 800

    interface Listener {
        fun onTimeReceived(rawDate: String)

        fun onError(ex: Exception)
    }

    /** Returns at once; the server's time arrives formatted in timeZone, e.g. 2026-12-17 21:59:09. */
    @JvmStatic
    fun getDate(timeZone: TimeZone, listener: Listener) {
        Thread {
            val client = NTPUDPClient()
            try {
                client.defaultTimeout = TIMEOUT_MS
                val time = client.getTime(InetAddress.getByName(NTP_HOST)).message.transmitTimeStamp.date
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                format.timeZone = timeZone
                listener.onTimeReceived(format.format(time))
            } catch (e: Exception) {
                listener.onError(e)
            } finally {
                client.close()
            }
        }.start()
    }
}
