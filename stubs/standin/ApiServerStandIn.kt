// Stand-in for the app's API server: decodes requests as M149InterCepter encodes them and answers
// from the data files under stubs/data/, on 127.0.0.1.
package standin

import com.example.aescbc.RemoteED
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Collections
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object ApiServerStandIn {
    private val answers = mapOf(
        "/conf" to "conf.json",
        "/new/vpslist" to "vpslist.json",
        "/client/useserver" to "ok.json",
        "/report/values" to "ok.json"
    )
    private var server: HttpServer? = null
    private var refusedPort = 0

    val bodies: MutableList<String> = Collections.synchronizedList(mutableListOf())

    fun start(): String {
        val s = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            VpnEndpointStandIn.start()
            refusedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
            it.createContext("/") { handle(it) }
            it.start()
            server = it
        }
        val url = "http://127.0.0.1:${s.address.port}"
        System.setProperty("m149.baseUrl", url)
        return url
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (ex.requestMethod.equals("POST", ignoreCase = true)) {
            val text = String(GZIPInputStream(ByteArrayInputStream(ex.requestBody.readBytes())).readBytes(), Charsets.UTF_8)
            val plain = String(RemoteED.decodeData(text), Charsets.UTF_8)
            val json = plain.substring(0, plain.lastIndexOf("||"))
            bodies.add(json)
            println("ApiServerStandIn $path $json")
        }
        val name = answers[path]
        if (name == null) {
            ex.sendResponseHeaders(404, -1)
            ex.close()
            return
        }
        val dir = System.getProperty("m149.stubData") ?: "stubs/data"
        val json = File(dir, name).readText(Charsets.UTF_8)
            .replace("VPN_PORT", VpnEndpointStandIn.port.toString())
            .replace("REFUSED_PORT", refusedPort.toString())
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(RemoteED.encodeData(json.toByteArray(Charsets.UTF_8)).toByteArray(Charsets.UTF_8)) }
        val bytes = out.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
