// Stand-in for the push server: keeps each device registration it receives.
package kr.co.sysavan.stubs

import org.json.JSONObject

/**
 * POST /register takes one registration and answers how many this token has made.
 */
object PushServer : JsonRecordServer("/register") {
    override fun receive(body: String): JSONObject {
        val registration = JSONObject(body)
        val token = registration.getString("token")
        received += registration
        return JSONObject().put("token", token).put("registrations", received.count { it.getString("token") == token })
    }
}
