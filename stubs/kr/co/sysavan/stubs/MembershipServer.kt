// Stand-in for the membership server: products, notices and popups from membership-products.json; owned virtual SKUs per user token from the purchases sent.
package kr.co.sysavan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object MembershipServer {
    private var server: HttpServer? = null
    private val owned = mutableMapOf<String, MutableSet<String>>()
    private val rgTokens = mutableMapOf<String, String>()

    @JvmStatic
    @JvmOverloads
    fun start(port: Int, data: File = File("stubs/kr/co/sysavan/stubs/membership-products.json")) {
        val catalog = JSONObject(data.readText())
        val products = listOf("products", "preLiveProducts").flatMap { key ->
            catalog.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        }
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/v1/products") { ex ->
                val key = if (ex.requestURI.query.orEmpty().contains("preLive=true")) "preLiveProducts" else "products"
                reply(ex, JSONObject().put("products", catalog[key]).put("notices", catalog["notices"]).put("popups", catalog["popups"]))
            }
            // Registers the purchases sent for the bearer's token and answers what that token owns.
            createContext("/v1/sync") { ex ->
                val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val sent = JSONObject(ex.requestBody.reader().readText()).getJSONArray("purchases")
                val skus = (0 until sent.length()).map { sent.getJSONObject(it).getString("sku") }
                val vSkus = products.filter { it.optJSONObject("inApp")?.optString("product") in skus }
                    .flatMap { p -> p.getJSONArray("vSkus").let { a -> (0 until a.length()).map { a.getString(it) } } }
                val answer = synchronized(this@MembershipServer) {
                    user?.let { owned.getOrPut(it) { mutableSetOf() }.apply { addAll(vSkus) }.toList() } ?: vSkus
                }
                val rg = user?.let { synchronized(this@MembershipServer) { rgTokens.getOrPut(it) { UUID.randomUUID().toString() } } }
                reply(ex, JSONObject().put("vSkus", JSONArray(answer)).put("rgToken", rg))
            }
            start()
        }
    }

    @JvmStatic
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun reply(ex: HttpExchange, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
