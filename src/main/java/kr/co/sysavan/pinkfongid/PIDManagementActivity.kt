/*
 * Runs one AppAuth authorization-code flow inside its own activity and returns the result to the
 * caller. It rebuilds the serialized request from its launch intent or saved state, and on the
 * first resume hands a browser or Custom Tab intent to AuthorizationManagementActivity. It then
 * parses the browser's answer, exchanges the code for tokens, and finishes with RESULT_OK carrying
 * the access token or RESULT_CANCELED carrying an error intent. The authorizationStarted flag
 * survives recreation, so the request is launched once per flow. Token state, the auth service and
 * the flow-start timer live in PinkfongID, which is updated after authorization and reset on
 * completion.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationException.AuthorizationRequestErrors
import net.openid.appauth.AuthorizationException.GeneralErrors
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.ClientAuthentication
import net.openid.appauth.NoClientAuthentication
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse

internal class PIDManagementActivity : AppCompatActivity() {

    companion object {
        private const val KEY_AUTH_REQUEST = "authRequest"
        private const val KEY_AUTHORIZATION_STARTED = "authStarted"
        /**
         * Boolean extra placed on the completion and cancel intents so onResume can tell which of
         * the two brought the flow back here.
         */
        private const val EXTRA_RESULT_SUCC = "extrafailed"
        private const val RC_AUTH = 100

        @JvmStatic
        fun createStartForResultIntent(context: Context?, authRequest: AuthorizationRequest): Intent {
            val intent = Intent(context, PIDManagementActivity::class.java)
            intent.putExtra(KEY_AUTH_REQUEST, authRequest.jsonSerializeString())
            return intent
        }
    }

    /**
     * Fixed to true, so results arrive through startAuthLauncher; the PendingIntent branch,
     * onActivityResult and onNewIntent handling act only when this is false.
     */
    private val useContracts: Boolean = true
    private lateinit var authRequest: AuthorizationRequest
    /**
     * Becomes true once the browser flow is launched and is written to the saved bundle, so a
     * recreated activity does not start a second request.
     */
    private var authorizationStarted = false
    /**
     * Set once a usable browser result arrives; onBackPressed then ignores back presses while the
     * code exchange runs.
     */
    private var handleResultFromBrowserStarted = false

    /**
     * Any code other than RESULT_CANCELED counts as success, so both RESULT_OK and custom codes go
     * on to response parsing.
     */
    private val startAuthLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleResultFromBrowser(result.resultCode != Activity.RESULT_CANCELED, result.data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A fresh launch reads only the request from the extras, so authorizationStarted defaults
        // to false; after recreation the bundle also restores that flag.
        if (savedInstanceState == null) {
            extractState(intent.extras)
        } else {
            extractState(savedInstanceState)
        }
    }

    private fun prepareAuthorizationRequestIntent(
        authRequest: AuthorizationRequest,
        customTabsIntent: CustomTabsIntent,
    ): Intent {
        val authService = PinkfongID.getAuthService()
        val requestUri = authRequest.toUri()
        // For a Custom Tab the prepared CustomTabsIntent's intent is reused so its toolbar
        // settings apply; otherwise a plain VIEW intent is used. Either way it is pinned to the
        // chosen browser package and carries the request URI as data.
        val browserIntent =
            if (authService.browserDescriptor.useCustomTab) customTabsIntent.intent
            else Intent(Intent.ACTION_VIEW)

        browserIntent.setPackage(authService.browserDescriptor.packageName)
        browserIntent.data = requestUri
        PinkfongID.logger.debug(
            "Using ${browserIntent.`package`} " +
                "as browser for auth, custom tab = ${authService.browserDescriptor.useCustomTab}"
        )
        PinkfongID.logger.debug(
            "Initiating authorization request to ${authRequest.configuration.authorizationEndpoint}"
        )

        return browserIntent
    }

    override fun onResume() {
        super.onResume()

        // In PendingIntent mode, onNewIntent has already put the returning intent in place, and
        // this check runs before the launch block so a returning result is handled.
        if (authorizationStarted && !useContracts) {
            if (intent.hasExtra(EXTRA_RESULT_SUCC)) {
                handleResultFromBrowser(intent.getBooleanExtra(EXTRA_RESULT_SUCC, false), intent)
            }
        }

        // onResume fires again when the browser returns; this flag keeps that second call from
        // relaunching the request.
        if (!authorizationStarted) {
            val authService = PinkfongID.getAuthService()
            // Configures the tab with sharing, downloads, bookmarks, background interaction and
            // external-handler hand-off turned off; the referrer extra names this app's package.
            val customTabsIntent = authService.createCustomTabsIntentBuilder(this@PIDManagementActivity.authRequest.toUri()).run {
                setUrlBarHidingEnabled(true)
                setShowTitle(true)
                setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                setDownloadButtonEnabled(false)
                setBookmarksButtonEnabled(false)
                setBackgroundInteractionEnabled(false)
                setSendToExternalDefaultHandlerEnabled(false)
                setShareIdentityEnabled(false)
            }.build().also {
                it.intent.putExtra(
                    Intent.EXTRA_REFERRER,
                    Uri.parse("android-app://${this@PIDManagementActivity.packageName}")
                )
            }

            val intent = prepareAuthorizationRequestIntent(authRequest, customTabsIntent)
            if (useContracts) {
                // AuthorizationManagementActivity wraps the browser intent and returns the
                // response or error extras as result data to startAuthLauncher.
                startAuthLauncher.launch(
                    AuthorizationManagementActivity.createStartForResultIntent(
                        this@PIDManagementActivity, authRequest, intent,
                    )
                )
            } else {
                // SINGLE_TOP with CLEAR_TOP routes the intent to this existing instance through
                // onNewIntent; the completion and cancel intents differ only in the boolean extra.
                val completionIntent = Intent(this@PIDManagementActivity, PIDManagementActivity::class.java)
                completionIntent.putExtra(EXTRA_RESULT_SUCC, true)
                completionIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                val cancelIntent = Intent(this@PIDManagementActivity, PIDManagementActivity::class.java)
                cancelIntent.putExtra(EXTRA_RESULT_SUCC, false)
                cancelIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(
                    AuthorizationManagementActivity.createStartIntent(
                        this@PIDManagementActivity,
                        authRequest, intent,
                        PendingIntent.getActivity(this@PIDManagementActivity, 0, completionIntent, 0),
                        PendingIntent.getActivity(this@PIDManagementActivity, 0, cancelIntent, 0),
                    )
                )
            }
            authorizationStarted = true
        }
    }

    override fun onBackPressed() {
        // Once the result is being processed, back is swallowed so the activity ends only through
        // a completion or cancel handler that sets a result.
        if (handleResultFromBrowserStarted) {
            return
        } else {
            super.onBackPressed()
        }
    }

    private fun handleResultFromBrowser(succ: Boolean, responseData: Intent?) {
        // A closed tab (RESULT_CANCELED), a null intent and an intent without extras are all
        // reported as USER_CANCELED_AUTH_FLOW.
        if (!succ || responseData == null || responseData.extras == null) {
            PinkfongID.logger.debug("Authorization flow canceled by user")
            handleAuthorizationCanceled(
                AuthorizationException.fromTemplate(
                    GeneralErrors.USER_CANCELED_AUTH_FLOW, null,
                ).toIntent()
            )
        } else {
            handleResultFromBrowserStarted = true

            val response: AuthorizationResponse? = AuthorizationResponse.fromIntent(responseData)
            val ex: AuthorizationException? = AuthorizationException.fromIntent(responseData)

            // PinkfongID records whatever came back. A response with a code then goes to the token
            // exchange. An error alone ends the flow with that error. Neither present means
            // nothing usable returned, and OTHER is reported.
            if (response != null || ex != null) {
                PinkfongID.updateAfterAuthorization(response, ex)
            }

            if (response?.authorizationCode != null) {
                PinkfongID.updateAfterAuthorization(response, ex)
                exchangeAuthorizationCode(response)
            } else if (ex != null) {
                PinkfongID.logger.error("Authorization flow failed: ${ex.message}")
                handleAuthorizationCanceled(ex)
            } else {
                PinkfongID.logger.error("No authorization state retained - reauthorization required")
                handleAuthorizationCanceled(
                    AuthorizationException.fromTemplate(
                        AuthorizationRequestErrors.OTHER, null
                    ).toIntent()
                )
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Reached only in non-contract mode.
        if (!useContracts && requestCode == RC_AUTH) {
            handleResultFromBrowser(resultCode != Activity.RESULT_CANCELED, data)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Replacing getIntent lets the onResume that follows read the extra from the completion or
        // cancel intent.
        if (!useContracts) {
            setIntent(intent)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_AUTHORIZATION_STARTED, authorizationStarted)
        outState.putString(KEY_AUTH_REQUEST, authRequest.jsonSerializeString())
    }

    private fun exchangeAuthorizationCode(
        authorizationResponse: AuthorizationResponse
    ) {
        PinkfongID.logger.debug("Exchanging authorization code")
        // AppAuth runs the token call and invokes this callback with either a token response or an
        // exception.
        performTokenRequest(
            authorizationResponse.createTokenExchangeRequest(),
        ) { tokenResponse, authException ->
            handleCodeExchangeResponse(tokenResponse, authException)
        }
    }

    private fun performTokenRequest(
        request: TokenRequest,
        callback: AuthorizationService.TokenResponseCallback
    ) {
        val authService = PinkfongID.getAuthService()
        // No client secret or other client credentials are attached to the token request.
        val clientAuthentication: ClientAuthentication = NoClientAuthentication.INSTANCE
        authService.performTokenRequest(
            request,
            clientAuthentication,
            callback,
        )
    }

    private fun handleCodeExchangeResponse(
        tokenResponse: TokenResponse?,
        authException: AuthorizationException?
    ) {
        // Launched in lifecycleScope, so the coroutine is cancelled if the activity is destroyed
        // first.
        lifecycleScope.launch {
            runCodeExchangeResponse(tokenResponse, authException, this@PIDManagementActivity)
        }
    }

    /**
     * The result is set before finish so the caller receives the token. Resetting the flow-start
     * time afterwards keeps launchLogin's 2-second guard from blocking the next attempt.
     */
    fun handleAuthorizationComplete() {
        val intent = Intent()
        intent.putExtra("access_token", PinkfongID.getAuthState().accessToken)
        setResult(Activity.RESULT_OK, intent)
        finish()
        PinkfongID.disposeAuthService()
        PinkfongID.resetAuthStartFlowTime()
    }

    /**
     * Converts the exception into an error intent and, unlike the Intent overload below, also
     * disposes the auth service.
     */
    fun handleAuthorizationCanceled(
        authException: AuthorizationException,
    ) {
        val errorIntent = AuthorizationException.fromTemplate(authException, null).toIntent()
        setResult(Activity.RESULT_CANCELED, errorIntent)
        finish()
        PinkfongID.disposeAuthService()
        PinkfongID.resetAuthStartFlowTime()
    }

    /**
     * Sets the given intent as the cancel result and resets the flow-start time, but leaves the
     * auth service undisposed.
     */
    private fun handleAuthorizationCanceled(
        cancelData: Intent
    ) {
        setResult(Activity.RESULT_CANCELED, cancelData)
        finish()
        PinkfongID.resetAuthStartFlowTime()
    }

    private fun extractState(state: Bundle?) {
        // Finishing without setResult gives the caller RESULT_CANCELED with null data.
        if (state == null) {
            PinkfongID.logger.warning("No stored state - unable to handle response")
            finish()
            return
        }

        // checkNotNull turns a missing key into an exception, so a missing key and a parse error
        // both land in the failure check below.
        val deserializeResult = runCatching {
            authRequest = AuthorizationRequest.jsonDeserialize(checkNotNull(state.getString(KEY_AUTH_REQUEST)))
        }
        if (deserializeResult.isFailure) {
            finish()
            return
        }

        // The launch intent never carries this key, so a first launch reads false.
        authorizationStarted = state.getBoolean(KEY_AUTHORIZATION_STARTED, false)
    }
}
