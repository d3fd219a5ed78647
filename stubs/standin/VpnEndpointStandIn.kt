// Stand-in for the VPN server endpoint: a TCP echo server on 127.0.0.1 (ephemeral port) that the
// tunnel stand-in connects to; every byte received is sent straight back.
package standin

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

object VpnEndpointStandIn {
    private var server: ServerSocket? = null

    /** The port the endpoint listens on (starts it if needed). */
    val port: Int get() = start()

    @Synchronized
    fun start(): Int {
        server?.let { return it.localPort }
        val ss = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        server = ss
        thread(isDaemon = true, name = "vpn-endpoint") {
            while (true) {
                val client = try {
                    ss.accept()
                } catch (e: IOException) {
                    break
                }
                thread(isDaemon = true) {
                    try {
                        client.use { it.getInputStream().copyTo(it.getOutputStream()) }
                    } catch (e: IOException) {
                    }
                }
            }
        }
        return ss.localPort
    }

    @Synchronized
    fun stop() {
        server?.close()
        server = null
    }
}
