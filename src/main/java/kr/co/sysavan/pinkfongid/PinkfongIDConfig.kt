/*
 * Builds the endpoint URIs and client settings for an OAuth sign-in flow from a base URL and the
 * host app's package name. Every URI is derived once in the init block. authConfig then wraps the
 * login and token URIs into an AppAuth configuration. The companion chooses the production or test
 * base URL.
 */
package kr.co.sysavan.pinkfongid

import android.content.Context
import android.net.Uri

import kr.co.sysavan.sscore.SSCoreUtils

import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.browser.BrowserMatcher

class PinkfongIDConfig(context: Context, baseUrl: String) {
    private val packageName = context.packageName
    val clientId = "CLIENT_ID_PLACEHOLDER"

    internal var browserMatcher: BrowserMatcher
    var authEndpointUri: Uri
    var tokenEndpointUri: Uri
    var logoutEndpointUri: Uri
    var userInfoEndpointUri: Uri
    var profilePageEndpointUri: Uri

    var redirectUri: Uri
    var useLocalWebBrowser: Boolean

    init {
        browserMatcher = PIDBrowserMatcher()

        authEndpointUri = Uri.parse(baseUrl + "/androidproxy/" + packageName + "/login")
        tokenEndpointUri = Uri.parse(baseUrl + "/oauth2/v1/token/")
        logoutEndpointUri = Uri.parse(baseUrl + "/oauth2/v1/logout/")
        userInfoEndpointUri = Uri.parse(baseUrl + "/oauth2/v1/api/userinfo/")
        profilePageEndpointUri = Uri.parse(baseUrl + "/androidproxy/" + packageName + "/profile")
        // The !! throws a NullPointerException during construction if this meta-data value comes
        // back null, so the host app must declare it.
        val pkgnameForRedirect = SSCoreUtils.getMetaDataString(context, "pid.pkgnameForRedirect")!!
        redirectUri = Uri.parse(baseUrl + "/appredirect/android/" + pkgnameForRedirect)

        // Amazon Kids mode forces the local web browser
        useLocalWebBrowser = false
        if (SSCoreUtils.isAmazonKidsModeOn(context)) {
            useLocalWebBrowser = true
        }
    }


    companion object {
        const val BASEURL_PRODUCTION = "https://pid.example"
        const val BASEURL_TEST = "https://pid-test.example"

        fun createInstance(context: Context): PinkfongIDConfig = PinkfongIDConfig(context, BASEURL_PRODUCTION)

        fun createInstanceForTest(context: Context): PinkfongIDConfig = PinkfongIDConfig(context, BASEURL_TEST)
    }

    /**
     * A new configuration object is built on every read, so later reassignment of authEndpointUri
     * or tokenEndpointUri is reflected.
     */
    internal val authConfig: AuthorizationServiceConfiguration
        get() = AuthorizationServiceConfiguration(authEndpointUri, tokenEndpointUri)
}
