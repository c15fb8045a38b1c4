/*
 * Blocking HTTP over HttpURLConnection for the SDK modules: an optional JSON body, 15-second
 * connect and read timeouts, and a result of status code plus raw bytes.
 */
package kr.co.sysavan.sspush

import java.net.HttpURLConnection
import java.net.URL
import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.SSShared

internal class SSHttpClientContentTypeJSON(val json: String)

internal class SSHttpResponse(val code: Int, val body: ByteArray) {
    /**
     * Only 2xx counts, so the -1 of a failed connection is never successful.
     */
    val isSuccessful get() = code in 200..299
}

internal object SSHttpClient {
    /**
     * A server URL from the app's manifest meta-data, else the production default.
     */
    fun getServerUrl(name: String, default: String): String = SSCoreUtils.getMetaDataString(SSShared.appctx, name) ?: default

    /**
     * Never throws: a failed connection answers code -1 and an empty body.
     */
    fun execute(url: String, method: String, content: SSHttpClientContentTypeJSON?): SSHttpResponse = try {
        (URL(url).openConnection() as HttpURLConnection).run {
            try {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 15_000
                content?.let {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { out -> out.write(it.json.toByteArray()) }
                }
                // Below 400 the body comes from the input stream, from 400 up from the error
                // stream; a null stream gives an empty body.
                SSHttpResponse(responseCode, (if (responseCode < 400) inputStream else errorStream)?.use { it.readBytes() } ?: ByteArray(0))
            } finally {
                // Runs whether the request succeeded or threw.
                disconnect()
            }
        }
    } catch (e: java.io.IOException) {
        SSPush.logger.warning("$method $url failed: $e")
        SSHttpResponse(-1, ByteArray(0))
    }
}
