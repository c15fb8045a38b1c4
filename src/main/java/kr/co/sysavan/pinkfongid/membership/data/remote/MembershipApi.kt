/*
 * Talks to the membership server over HttpURLConnection with JSON bodies and replies, on the IO
 * dispatcher. Every call goes through request, which checks the network once and then tries up to
 * 1 + retryCount times. Only I/O failures such as timeouts lead to another try. A non-2xx status
 * or unreadable JSON ends the call at once with its State.
 */
package kr.co.sysavan.pinkfongid.membership.data.remote

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.billing.StorePurchase
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSNetworkState
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The membership server at baseUrl; each request tries 1 + server.retryCount times with server.timeoutMillis. */
internal class MembershipApi(private val baseUrl: String, private val server: Config.Server) {
    private val logger = SSLogger.getLogger { tag = "MembershipApi" }

    /**
     * A GET, with no token and no body.
     */
    suspend fun products(preLive: Boolean) = request("/v1/products?preLive=$preLive", null, null)

    /** Registers the purchases (for the user of accessToken, when given): the owned vSkus and the rgToken. */
    suspend fun sync(accessToken: String?, purchases: List<StorePurchase>) = request(
        "/v1/sync", accessToken,
        JSONObject().put("purchases", JSONArray(purchases.map { JSONObject().put("sku", it.sku).put("token", it.token) }))
    )

    private suspend fun request(path: String, accessToken: String?, body: JSONObject?): Result<JSONObject> = withContext(Dispatchers.IO) {
        // Checked once before the first try, not again between retries.
        if (!SSNetworkState.isNetworkConnected()) return@withContext Result.Error(State.NotConnectedToInternet)
        // With the default server (retryCount 1, 10000 ms), that is two tries, each allowing up to
        // 10 s to connect and 10 s to read.
        repeat(server.retryCount + 1) {
            try {
                val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
                connection.connectTimeout = server.timeoutMillis.toInt()
                connection.readTimeout = server.timeoutMillis.toInt()
                // When signed out, the request carries no Authorization header.
                accessToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                // A body turns the request into a POST with a JSON payload.
                body?.let {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { out -> out.write(it.toString().toByteArray()) }
                }
                val code = connection.responseCode
                // Any status outside 200 to 299 returns at once as State.Http without a retry; for
                // example, a 401 gives Http(401).
                if (code !in 200..299) return@withContext Result.Error(State.Http(code))
                return@withContext Result.Success(JSONObject(connection.inputStream.reader().use { it.readText() }))
            } catch (e: IOException) {
                logger.warning("$path: $e")
            } catch (e: JSONException) {
                // A 2xx reply whose body is not a JSON object gives UnknownError, with no retry.
                return@withContext Result.Error(State.UnknownError)
            }
        }
        // Reached only when every try failed with an I/O error.
        Result.Error(State.RetryOver)
    }
}
