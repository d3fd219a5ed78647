// Stand-in for the device-level VPN tunnel engine: connects to a server's host:port over TCP,
// reports its states to VpnStatusService and, once a second, the bytes that really crossed
// (a small chunk written and its echo read back).
package tunnel

import com.rentenix.vpncore.VpnStateHolder
import com.rentenix.vpncore.VpnStatusService
import com.rentenix.vpncore.base.VPN
import com.rentenix.vpncore.base.VPN.VPNState
import com.rentenix.vpncore.bean.Connection
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.VpnType

class TcpTunnel(override val type: VpnType) : VPN {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var service: VpnStatusService? = null
    private var attempt: Job? = null
    private var pump: Job? = null

    @Volatile
    private var socket: Socket? = null

    override fun start(service: VpnStatusService) {
        this.service = service
    }

    /**
     * Unlike a device-level VPN engine, this connect sets up no tunnel interface and routes none
     * of the device's traffic: it reports CONNECTED as soon as a plain TCP socket to one of the
     * given host:port pairs opens.
     */
    override suspend fun connect(connects: List<Connection>) {
        attempt = scope.launch {
            for (connection in connects) {
                val s = try {
                    Socket().apply {
                        connect(InetSocketAddress(connection.host, connection.port), 3000)
                        soTimeout = 3000
                    }
                } catch (e: IOException) {
                    continue
                }
                try {
                    withContext(Dispatchers.Main) {
                        socket = s
                        VpnStateHolder.connects.add(connection)
                        service?.reportState(VPNState.CONNECTED)
                        pump = scope.launch { pumpTraffic(s) }
                    }
                } catch (e: CancellationException) {
                    s.close()
                    throw e
                }
                return@launch
            }
            withContext(Dispatchers.Main) { service?.reportState(VPNState.CONNECT_FAIL) }
        }
    }

    override suspend fun awaitConnect() {
        attempt?.join()
    }

    override suspend fun disconnect() {
        attempt?.cancel()
        pump?.cancel()
        socket?.close()
        socket = null
        VpnStateHolder.connects.clear()
        withContext(Dispatchers.Main) { service?.reportState(VPNState.NOT_CONNECTED) }
    }

    override suspend fun release() {
        if (isConnected()) disconnect()
    }

    override fun isConnected(): Boolean = socket?.let { it.isConnected && !it.isClosed } ?: false

    private suspend fun pumpTraffic(s: Socket) {
        val chunk = ByteArray(512)
        val echo = ByteArray(chunk.size)
        var upTotal = 0L
        var downTotal = 0L
        try {
            val output = s.getOutputStream()
            val input = s.getInputStream()
            while (true) {
                delay(1000)
                output.write(chunk)
                output.flush()
                var down = 0
                while (down < echo.size) {
                    val n = input.read(echo, down, echo.size - down)
                    if (n < 0) throw EOFException()
                    down += n
                }
                upTotal += chunk.size
                downTotal += down
                withContext(Dispatchers.Main) {
                    service?.reportTraffic(chunk.size.toLong(), down.toLong(), upTotal, downTotal)
                }
            }
        } catch (e: IOException) {
            // socket closed by disconnect or by the endpoint: the pump ends
        }
    }
}
