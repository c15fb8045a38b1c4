/*
 * Keeps the device push token in SSPushPref and reports it through SSPushRegisterTask: an update
 * once per process start, and a register call on each new token.
 */
package kr.co.sysavan.sspush

import kr.co.sysavan.sscore.SSInitializeFlag
import kr.co.sysavan.sscore.SSLogger

object SSPush {
    class Config(var isTester: Boolean = false)

    internal val logger = SSLogger.getLogger { tag = "SSPush" }
    private val config = Config()
    private val initializeFlag = SSInitializeFlag()

    fun getConfig() = config

    /** Members get no ads. */
    internal fun isAdAllowed() = !isPaidUser()

    /** Whether the last membership sync found any owned virtual SKU. */
    internal fun isPaidUser() = SSPushPref.membershipPaid.get(false)

    /**
     * On each process start a registered device updates its session time.
     */
    internal fun initialize() = initializeFlag.initializeOnce {
        // An empty stored token means nothing was ever registered, so nothing is sent.
        SSPushPref.token.get("").takeIf { it.isNotEmpty() }?.let {
            SSPushRegisterTask.sendToSSPushServer("update", it, true, false)
        }
    }

    /**
     * The app's push service hands each new device token here; a changed token is sent at once.
     */
    fun onNewToken(token: String) {
        // Compared before the set below, which would otherwise make every token look unchanged.
        val changed = token != SSPushPref.token.get("")
        SSPushPref.token.set(token)
        SSPushRegisterTask.sendToSSPushServer("register", token, false, changed)
    }
}
