/*
 * Keeps one sign-in session for the app: a config built once, an AppAuth authorization service,
 * and an AuthState. The AuthState is cached in memory and saved as JSON in the "pinkfongid"
 * preferences after every change. Login hands an authorization request to PIDManagementActivity.
 * When its code exchange ends, runCodeExchangeResponse stores the tokens, fetches the user's id
 * and finishes that activity's flow. Later calls get a token through AppAuth's fresh-token action,
 * which user info and the membership code both rely on. Logout wipes memory, preferences and the
 * push user id together. getInstance sets SSShared's app context when none is set, and the
 * preferences, browser choice and service all use that context.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sspush.SSPushPref
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.BrowserSelectorForAvoidBug
import net.openid.appauth.NoClientAuthentication
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenResponse
import net.openid.appauth.connectivity.ConnectionBuilder
import net.openid.appauth.createAuthorizationService
import org.json.JSONObject

object PinkfongID {
    /**
     * Both keys live in one preferences file, so clearing it on logout drops the saved session and
     * the user id at once.
     */
    private const val KEY_AUTH_STATE = "authState"
    private const val KEY_USER_ID = "userID"

    val logger = SSLogger.getLogger { tag = "PinkfongID" }
    var authStartFlowTime = 0L
    private var cfg: PinkfongIDConfig? = null
    private var authService: AuthorizationService? = null
    private var authState: AuthState? = null
    /**
     * Falls back to getInstance with the app context and isTest false, so a config exists even
     * when no caller ran getInstance first.
     */
    internal val config: PinkfongIDConfig get() = cfg ?: getInstance(SSShared.getAppctx()).cfg!!
    /**
     * Looked up on each access rather than kept; everything goes into one private preferences
     * file.
     */
    private val prefs get() = SSShared.getAppctx().getSharedPreferences("pinkfongid", Context.MODE_PRIVATE)

    // AppAuth's default builder takes https only; this one also lets a base URL on http through.
    private val connectionBuilder = ConnectionBuilder { uri ->
        (URL(uri.toString()).openConnection() as HttpURLConnection).apply {
            // 15 seconds each for connecting and reading.
            connectTimeout = 15000
            readTimeout = 15000
            // A redirect is not followed, so in request() a 302 arrives as a response code other
            // than 200 and fails.
            instanceFollowRedirects = false
        }
    }

    /**
     * The config is made once: from the manifest meta-data "pid.baseUrl" when it is there.
     */
    @JvmStatic
    @JvmOverloads
    fun getInstance(context: Context, isTest: Boolean = false): PinkfongID {
        // Only the first context is kept; later calls never replace it.
        if (SSShared.appctx == null) SSShared.appctx = context.applicationContext
        // Built on the first call only, so a later call with another isTest changes nothing. The
        // manifest's pid.baseUrl takes precedence over isTest.
        if (cfg == null) {
            val baseUrl = SSCoreUtils.getMetaDataString(context, "pid.baseUrl")
            cfg = when {
                baseUrl != null -> PinkfongIDConfig(context, baseUrl)
                isTest -> PinkfongIDConfig.createInstanceForTest(context)
                else -> PinkfongIDConfig.createInstance(context)
            }
        }
        // Returns the object itself so Java callers can chain off getInstance.
        return this
    }

    fun resetAuthStartFlowTime() {
        authStartFlowTime = 0L
    }

    private fun browser() = SSShared.getAppctx().let {
        // Either the app's own web page or a browser picked from the installed ones. The result
        // can be null, and getShowProfilePageIntent handles that case.
        if (config.useLocalWebBrowser) BrowserSelectorForAvoidBug.getLocalBrowserDescriptor(it)
        else BrowserSelectorForAvoidBug.select(it, config.browserMatcher)
    }

    /**
     * Made on first use and kept until disposeAuthService. The browser is chosen at that moment,
     * so a later config change does not reach an existing service.
     */
    fun getAuthService(): AuthorizationService = authService ?: createAuthorizationService(
        SSShared.getAppctx(), AppAuthConfiguration.Builder().setConnectionBuilder(connectionBuilder).build(), browser(),
    ).also { authService = it }

    fun disposeAuthService() {
        // Dropping the reference after dispose lets the next getAuthService build a fresh service
        // instead of returning a disposed one.
        authService?.dispose()
        authService = null
    }

    /**
     * Read from preferences once, then served from memory. Missing or unreadable JSON yields an
     * empty AuthState instead of an exception, so a damaged entry reads as signed out.
     */
    fun getAuthState(): AuthState = authState ?: (prefs.getString(KEY_AUTH_STATE, null)
        ?.let { runCatching { AuthState.jsonDeserialize(it) }.getOrNull() } ?: AuthState()).also { authState = it }

    /**
     * apply() writes in the background; the in-memory state is already current, so readers in this
     * process see the change at once.
     */
    internal fun saveAuthState() = prefs.edit().putString(KEY_AUTH_STATE, getAuthState().jsonSerializeString()).apply()

    fun updateAfterAuthorization(response: AuthorizationResponse?, ex: AuthorizationException?) {
        // The state is updated even for an error, so the saved JSON also records a failed
        // authorization.
        getAuthState().update(response, ex)
        saveAuthState()
    }

    /**
     * signupFirst asks the login page to open on sign-up (OpenID prompt=create).
     */
    fun getIntentToLoginWithActivityForResult(signupFirst: Boolean): Intent {
        // An authorization-code request built from the config's endpoints, client id and redirect
        // URI.
        val request = AuthorizationRequest.Builder(config.authConfig, config.clientId, ResponseTypeValues.CODE, config.redirectUri)
            .apply { if (signupFirst) setPrompt("create") }.build()
        // The caller starts this for a result and reads it back with
        // LoginResult.fromOnActivityResult.
        return PIDManagementActivity.createStartForResultIntent(SSShared.getAppctx(), request)
    }

    /**
     * A custom tab where the browser has them, so the launcher's callback runs when the tab closes.
     */
    fun getShowProfilePageIntent(accessToken: String): Intent {
        val browser = browser()
        // With no browser found, setPackage(null) leaves the choice of app to the system.
        return (if (browser?.useCustomTab == true) CustomTabsIntent.Builder().build().intent else Intent(Intent.ACTION_VIEW))
            .setPackage(browser?.packageName)
            .setData(config.profilePageEndpointUri.buildUpon().apply { accessToken.ifEmpty { null }?.let { appendQueryParameter("access_token", it) } }.build())
    }

    /**
     * null when no id was ever stored, or after logout cleared the preferences.
     */
    val userID: Long? get() = if (prefs.contains(KEY_USER_ID)) prefs.getLong(KEY_USER_ID, 0L) else null

    /**
     * Either token counts, so an expired access token alongside a refresh token still reports
     * authorized.
     */
    fun isAuthorized() = getAuthState().run { refreshToken != null || accessToken != null }

    fun interface FetchAccessTokenAsyncCallback {
        fun onFetchAccessTokenAsyncComplete(result: FetchAccessTokenResult)
    }

    class FetchAccessTokenResult(val isSuccess: Boolean, val accessToken: String, val error: PinkfongIDError?)

    /**
     * Refreshes with the refresh token when forced or expired. The callback runs on the main thread.
     */
    @JvmOverloads
    fun fetchAccessTokenAsync(
        forceRefresh: Boolean,
        refreshParams: Map<String, String>? = null,
        callback: FetchAccessTokenAsyncCallback,
    ) {
        /**
         * Launched on the main dispatcher of the shared app scope, so the callback runs on the
         * main thread.
         */
        SSShared.applicationScope.launch(Dispatchers.Main) {
            callback.onFetchAccessTokenAsyncComplete(fetchAccessToken(forceRefresh, refreshParams))
        }
    }

    private suspend fun fetchAccessToken(forceRefresh: Boolean, refreshParams: Map<String, String>? = null) =
        suspendCoroutine { cont ->
            val state = getAuthState()
            // Setting needsTokenRefresh makes AppAuth refresh even when the access token has not
            // expired.
            if (forceRefresh) state.needsTokenRefresh = true
            state.performActionWithFreshTokens(
                getAuthService(), NoClientAuthentication.INSTANCE, refreshParams ?: emptyMap(),
            ) { token, _, ex ->
                saveAuthState()
                // Success means exactly that there was no exception; a missing token becomes an
                // empty string rather than null.
                cont.resume(FetchAccessTokenResult(ex == null, token.orEmpty(), ex?.let { PinkfongIDError.from(it) }))
            }
        }

    fun interface FetchUserInfoAsyncCallback {
        fun onFetchUserInfoAsyncComplete(result: FetchUserInfoResult)
    }

    class FetchUserInfoResult(val isSuccess: Boolean, val rawJson: String?)

    fun fetchUserInfoAsync(callback: FetchUserInfoAsyncCallback) {
        SSShared.applicationScope.launch(Dispatchers.Main) { callback.onFetchUserInfoAsyncComplete(fetchUserInfo()) }
    }

    /**
     * Keeps the user's id ("sub") for userID and for the push registration.
     */
    internal suspend fun fetchUserInfo(): FetchUserInfoResult {
        // An empty token ends the call before any request, with a failed result and no JSON.
        val token = fetchAccessToken(false).accessToken.ifEmpty { return FetchUserInfoResult(false, null) }
        val json = runCatching {
            // The blocking HTTP call runs on the IO dispatcher, and the coroutine resumes on its
            // caller's dispatcher.
            withContext(Dispatchers.IO) { request(config.userInfoEndpointUri, token) }
                .also {
                    // A body without a numeric sub throws inside runCatching. Nothing is stored,
                    // and the call reports failure even though the request itself returned 200.
                    val id = JSONObject(it).getLong("sub")
                    prefs.edit().putLong(KEY_USER_ID, id).apply()
                    SSPushPref.pinkfongUserId.set(id)
                }
        }.onFailure { logger.warning("User info failed: $it") }.getOrNull()
        // isSuccess is true exactly when the body was read and its id stored.
        return FetchUserInfoResult(json != null, json)
    }

    fun interface LogoutCallback {
        fun onLogoutComplete()
    }

    /**
     * The stored state is cleared even when the logout endpoint fails.
     */
    fun logoutAsync(callLogoutEndpoint: Boolean, callback: LogoutCallback) {
        SSShared.applicationScope.launch(Dispatchers.Main) {
            val state = getAuthState()
            // The endpoint is only called when asked for and when an access token exists; a
            // failure is logged and the local logout goes on.
            if (callLogoutEndpoint && state.accessToken != null) runCatching {
                withContext(Dispatchers.IO) {
                    // The refresh token goes URL-encoded in a form body, or empty when there is
                    // none; passing a form makes request() send a POST.
                    request(config.logoutEndpointUri, state.accessToken, "refresh_token=" + Uri.encode(state.refreshToken.orEmpty()))
                }
            }.onFailure { logger.warning("Logout endpoint failed: $it") }
            // A new empty AuthState replaces the cache, so getAuthState never reloads the old
            // JSON, even before the preferences are cleared.
            authState = AuthState()
            prefs.edit().clear().apply()
            // The push user id set by fetchUserInfo is reset to 0.
            SSPushPref.pinkfongUserId.set(0L)
            // Runs on the main thread after the state is gone, whether or not the endpoint call
            // succeeded.
            callback.onLogoutComplete()
        }
    }

    private fun request(uri: Uri, token: String?, form: String? = null): String = connectionBuilder.openConnection(uri).run {
        // Every request carries the token as a bearer header.
        setRequestProperty("Authorization", "Bearer $token")
        // With a form the request becomes a POST with a URL-encoded body; without one it stays a
        // GET.
        if (form != null) {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            outputStream.use { it.write(form.toByteArray()) }
        }
        // Only 200 counts: a 204 or a redirect throws, and both callers turn that into a failure.
        if (responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP $responseCode from $uri")
        // The whole body is read as text, and the reader is closed afterwards.
        inputStream.bufferedReader().use { it.readText() }
    }

    class LoginResult(val isSuccess: Boolean, val error: PinkfongIDError?, val accessToken: String?) {
        val isAuthCancelled: Boolean get() = error is PinkfongIDError.AuthCancelled
        /**
         * An empty message for the user becomes null, so callers only need to test for null.
         */
        val errorMessageForUser: String? get() = error?.getErrorMessageForUser()?.ifEmpty { null }

        companion object {
            /**
             * PIDManagementActivity answers RESULT_OK with "access_token", else an AuthorizationException intent;
             * no intent at all counts as a cancel.
             */
            @JvmStatic
            fun fromOnActivityResult(resultCode: Int, data: Intent?): LoginResult =
                if (resultCode == Activity.RESULT_OK) LoginResult(true, null, data?.getStringExtra("access_token"))
                else LoginResult(false, PinkfongIDError.from(data?.let { AuthorizationException.fromIntent(it) }
                    ?: AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW), null)
        }
    }
}

/**
 * Stores the tokens of the code exchange, then the user's id, and finishes the login; a failed exchange
 * takes the cancel path with its exception.
 */
internal suspend fun runCodeExchangeResponse(
    tokenResponse: TokenResponse?,
    authException: AuthorizationException?,
    activity: PIDManagementActivity,
) {
    // The state takes either the tokens or the exception first and is saved, so the stored session
    // reflects the exchange either way.
    PinkfongID.getAuthState().update(tokenResponse, authException)
    PinkfongID.saveAuthState()
    if (authException != null) {
        PinkfongID.logger.error("Code exchange failed: ${authException.message}")
        activity.handleAuthorizationCanceled(authException)
        return
    }
    // Uses the tokens just stored. Its result is not checked, so login completes even when the
    // user info request fails; userID is then not updated.
    PinkfongID.fetchUserInfo()
    activity.handleAuthorizationComplete()
}
