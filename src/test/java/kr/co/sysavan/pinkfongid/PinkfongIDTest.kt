/*
 * Robolectric end-to-end tests of Pinkfong ID sign-in against a stub server on port 18081. Host
 * owns the login and profile launchers and collects their results; the login helper follows each
 * started intent by hand, from the host through the launcher's activity, AppAuth's activity and a
 * played browser, then hands each result back to its starter. One test covers sign-in, user info,
 * the push user id, the Unity bridge, profile and logout; the other covers a browser cancel and a
 * server that stops mid-flow.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.Signature
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.unity3d.player.UnityPlayer
import java.net.HttpURLConnection
import java.net.URL
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sspush.SSPushPref
import kr.co.sysavan.stubs.PIDServerStub
import kr.co.sysavan.unitywrapper.PIDWrapper
import net.openid.appauth.AuthorizationManagementActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import kr.co.sysavan.waitFor

class Host : ComponentActivity() {
    /**
     * Each login result, and the string closed for each profile return, in arrival order.
     */
    val results = mutableListOf<Any>()
    val login = PinkfongIDActivityResultLauncher.Login(activityResultRegistry) { results += it }
    val profile = PinkfongIDActivityResultLauncher.ShowProfile(activityResultRegistry) { results += "closed" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added in onCreate so both launchers register as the lifecycle reaches created.
        lifecycle.addObserver(login)
        lifecycle.addObserver(profile)
    }
}

@RunWith(RobolectricTestRunner::class)
class PinkfongIDTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a new instance per test, so each test starts its own server, stopped in
     * tearDown.
     */
    private val server = PIDServerStub().start(18081)
    private val opened = mutableListOf<ActivityController<*>>()
    private lateinit var host: Host

    @Before
    fun setUp() {
        SSShared.appctx = app
        // No browser under Robolectric: the flow falls to the app itself, whose descriptor needs a signature.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("00"))
        // Clears the two-second guard so an earlier test's login does not make this test's first
        // launch be dropped.
        PinkfongID.getInstance(app).resetAuthStartFlowTime()
        host = Robolectric.buildActivity(Host::class.java).setup().also { opened += it }.get()
    }

    @After
    fun tearDown() {
        // Closing destroys every activity built here so none carries over into the next test.
        opened.forEach { it.close() }
        server.stop()
    }


    private fun open(url: String, token: String? = null) = (URL(url).openConnection() as HttpURLConnection).apply {
        // Redirects stay unfollowed so the Location header of the authorization redirect can be
        // read.
        instanceFollowRedirects = false
        token?.let { setRequestProperty("Authorization", "Bearer $it") }
    }

    private fun start(intent: Intent): ActivityController<out Activity> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().also { opened += it }

    private fun deliver(from: Activity, to: Activity, started: Intent) =
        shadowOf(to).receiveResult(started, shadowOf(from).resultCode, shadowOf(from).resultIntent)

    /** Runs launchLogin up to the browser; [browser] plays the browser's part on the auth activity. */
    private fun login(browser: (ActivityController<out Activity>, String) -> Unit): PinkfongID.LoginResult {
        shadowOf(host).clearNextStartedActivities()
        host.login.launchLogin()
        host.login.launchLogin()
        val pidIntent = shadowOf(host).nextStartedActivityForResult.intent
        assertNull("second launch within 2 s is dropped", shadowOf(host).nextStartedActivityForResult)
        val pid = start(pidIntent).get()
        val authIntent = shadowOf(pid).nextStartedActivityForResult.intent
        val auth = start(authIntent)
        val browserIntent = shadowOf(auth.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browserIntent.action)
        // The browser intent targets the app's own package, the fallback the fake signature makes
        // possible.
        assertEquals(app.packageName, browserIntent.`package`)
        browser(auth, browserIntent.dataString!!)
        deliver(auth.get(), pid, authIntent)
        // The launcher's activity finishes after asynchronous work, so the helper waits.
        waitFor { pid.isFinishing }
        deliver(pid, host, pidIntent)
        return host.results.removeAt(0) as PinkfongID.LoginResult
    }

    private fun redirect(auth: ActivityController<out Activity>, url: String, serverDown: Boolean = false) {
        // Makes the browser's request to the stub server and keeps where it redirects.
        val location = open(url).getHeaderField("Location")
        if (serverDown) server.stop()
        // Delivers the redirect to AppAuth's activity as a new intent, then pauses and resumes it
        // as a return from the browser would.
        auth.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app, Uri.parse(location))).pause().resume()
    }

    @Test
    fun logsInRefreshesShowsProfileAndLogsOut() {
        val result = login { auth, url -> redirect(auth, url) }
        assertTrue(result.isSuccess)
        val token = result.accessToken!!
        assertEquals(200, open("http://localhost:18081/oauth2/v1/api/userinfo/", token).responseCode)
        assertTrue(PinkfongID.isAuthorized())

        var info: PinkfongID.FetchUserInfoResult? = null
        PinkfongID.fetchUserInfoAsync { info = it }
        waitFor { info != null }
        assertTrue(info!!.isSuccess)
        assertEquals(PinkfongID.userID.toString(), org.json.JSONObject(info!!.rawJson!!).getString("sub"))
        // The push registration sends the signed-in user.
        assertEquals(PinkfongID.userID, SSPushPref.pinkfongUserId.get(0L))
        // The bridge hands the token to Unity, and keeps it out of the log.
        PIDWrapper.performActionWithFreshTokens(host, "Receiver", false)
        // The bridge answers asynchronously, so the test waits for a Unity message.
        waitFor { UnityPlayer.messages.isNotEmpty() }
        assertTrue(UnityPlayer.messages.single().contains(token))
        assertTrue(ShadowLog.getLogs().none { token in it.msg })

        // The profile page gets a token fetched with a forced refresh.
        shadowOf(host).clearNextStartedActivities()
        host.profile.launchShowProfile()
        waitFor { shadowOf(host).peekNextStartedActivityForResult() != null }
        val profileIntent = shadowOf(host).nextStartedActivityForResult.intent
        val fresh = profileIntent.data!!.getQueryParameter("access_token")!!
        // A token different from the login one shows the refresh happened.
        assertNotEquals(token, fresh)
        assertTrue(profileIntent.dataString!!.startsWith(PinkfongID.config.profilePageEndpointUri.toString()))
        assertEquals(200, open(profileIntent.dataString!!).responseCode)
        shadowOf(host).receiveResult(profileIntent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("closed"), host.results)

        var loggedOut = false
        PinkfongID.logoutAsync(true) { loggedOut = true }
        waitFor { loggedOut }
        // After logout the user is gone, the push user id is back to its 0 default and the
        // refreshed token gets 401.
        assertFalse(PinkfongID.isAuthorized())
        assertNull(PinkfongID.userID)
        assertEquals(0L, SSPushPref.pinkfongUserId.get(0L))
        assertEquals(401, open("http://localhost:18081/oauth2/v1/api/userinfo/", fresh).responseCode)
    }

    @Test
    fun backInTheBrowserCancelsAndServerDownGivesTheNetworkError() {
        // Pausing and resuming AppAuth's activity with no response intent plays a back press in
        // the browser.
        val cancelled = login { auth, _ -> auth.pause().resume() }
        assertTrue(cancelled.isAuthCancelled)
        assertNull(cancelled.errorMessageForUser)

        val failed = login { auth, url -> redirect(auth, url, serverDown = true) }
        // A failure is neither success nor cancel, and its message starts with the network error
        // string.
        assertFalse(failed.isSuccess || failed.isAuthCancelled)
        assertTrue(failed.errorMessageForUser!!.startsWith(app.getString(R.string.pid_network_error)))
    }
}
