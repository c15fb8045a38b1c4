// Stand-in for the ID server: login page, token, user info, logout and profile page on localhost.
package kr.co.sysavan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The login page signs a new user in at once: it redirects to the request's redirect_uri with a code it issued
 * and the request's state. Codes and refresh tokens are traded for access tokens, which user info and the
 * profile page answer for, until logout revokes them.
 */
class PIDServerStub {
    private var server: HttpServer? = null
    private val users = AtomicLong(1000)
    private val codes = ConcurrentHashMap<String, Long>()
    private val accessTokens = ConcurrentHashMap<String, Long>()
    private val refreshTokens = ConcurrentHashMap<String, Long>()

    fun start(port: Int) = apply {
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val params = form(ex.requestURI.rawQuery) + form(ex.requestBody.readBytes().decodeToString())
        val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { accessTokens[it] }
            ?: params["access_token"]?.let { accessTokens[it] }
        when {
            path.endsWith("/login") -> {
                val redirect = params["redirect_uri"] ?: return reply(ex, 400, "no redirect_uri")
                val code = UUID.randomUUID().toString()
                codes[code] = users.incrementAndGet()
                val state = params["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
                ex.responseHeaders.add("Location", "$redirect?code=$code$state")
                reply(ex, 302, "")
            }
            path.endsWith("/token/") -> {
                // Only the code or refresh token is checked; client_id and redirect_uri are not
                // matched against the authorization request, as OAuth 2.0 requires of a token
                // endpoint.
                val id = when (params["grant_type"]) {
                    "authorization_code" -> codes.remove(params["code"].orEmpty())
                    "refresh_token" -> refreshTokens[params["refresh_token"].orEmpty()]
                    else -> null
                } ?: return reply(ex, 400, """{"error":"invalid_grant"}""")
                val access = UUID.randomUUID().toString()
                val refresh = params["refresh_token"] ?: UUID.randomUUID().toString()
                accessTokens[access] = id
                refreshTokens[refresh] = id
                // Every answer carries a fixed expires_in of 3600, yet no token here ever expires;
                // only logout removes them.
                reply(ex, 200, """{"access_token":"$access","token_type":"Bearer","expires_in":3600,"refresh_token":"$refresh"}""")
            }
            user == null -> reply(ex, 401, """{"error":"invalid_token"}""")
            path.endsWith("/userinfo/") -> reply(ex, 200, """{"sub":"$user"}""")
            path.endsWith("/logout/") -> {
                accessTokens.values.removeIf { it == user }
                refreshTokens.values.removeIf { it == user }
                reply(ex, 200, "{}")
            }
            path.endsWith("/profile") -> reply(ex, 200, "<html><body>ID profile of user $user</body></html>")
            else -> reply(ex, 404, "")
        }
    }

    private fun form(s: String?) = s.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}
