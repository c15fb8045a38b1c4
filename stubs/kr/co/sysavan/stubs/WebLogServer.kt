// Stand-in for the web log server: keeps the uploaded events in order.
package kr.co.sysavan.stubs

import org.json.JSONArray
import org.json.JSONObject

/**
 * POST /events takes a JSON array of events and answers how many it holds.
 */
object WebLogServer : JsonRecordServer("/events") {
    override fun receive(body: String): JSONObject {
        val events = JSONArray(body)
        for (i in 0 until events.length()) received += events.getJSONObject(i)
        return JSONObject().put("stored", received.size)
    }
}
