/*
 * Builds the register endpoint once, on first use, from the manifest URL or the default.
 */
package kr.co.sysavan.sspush

internal object SSPushInternal {
    val SSPUSH_SERVER_REGISTER_ENDPOINT by lazy {
        SSHttpClient.getServerUrl("sspush.serverUrl", "https://push.pid.example") + "/register"
    }
}
