// Stand-in for the NTP pool that SNTPClient asks (stubs/hosts points its name here): answers each request
// with this machine's clock, in packets that commons-net builds.
package stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import org.apache.commons.net.ntp.NtpV3Impl
import org.apache.commons.net.ntp.NtpV3Packet
import org.apache.commons.net.ntp.TimeStamp

object NtpServer {
    private var socket: DatagramSocket? = null

    fun start(port: Int = 123) {
        val socket = DatagramSocket(InetSocketAddress("127.0.0.1", port))
        this.socket = socket
        Thread {
            while (!socket.isClosed) runCatching {
                val packet = DatagramPacket(ByteArray(48), 48)
                socket.receive(packet)
                val request = NtpV3Impl().apply { datagramPacket = packet }
                // Unlike a public NTP server, this reply leaves the reference ID, reference
                // timestamp, root delay and precision at zero.
                val reply = NtpV3Impl()
                reply.mode = NtpV3Packet.MODE_SERVER
                reply.version = request.version
                reply.stratum = 1
                reply.originateTimeStamp = request.transmitTimeStamp
                reply.receiveTimeStamp = TimeStamp.getCurrentTime()
                reply.setTransmitTime(TimeStamp.getCurrentTime())
                socket.send(reply.datagramPacket.apply { socketAddress = packet.socketAddress })
            }
        }.apply { isDaemon = true }.start()
    }

    fun stop() {
        socket?.close()
    }
}
