// Stand-in base for the web log and push servers: a localhost HTTP server that keeps the JSON it receives.
package kr.co.sysavan.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

/**
 * POST to path keeps the body's records, answering from what is kept.
 */
abstract class JsonRecordServer(private val path: String) {
    val received = mutableListOf<JSONObject>()
    private var server: HttpServer? = null

    protected abstract fun receive(body: String): JSONObject

    fun start(port: Int) {
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext(path) { ex ->
                val (code, answer) = synchronized(received) {
                    runCatching { 200 to receive(ex.requestBody.readBytes().decodeToString()).toString() }
                        .getOrElse { 400 to "{\"error\":\"$it\"}" }
                }
                val bytes = answer.toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
