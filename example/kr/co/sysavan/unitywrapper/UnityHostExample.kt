/*
 * Drives the library end to end the way a Unity game would. Each step calls a PIDWrapper entry
 * point from a plain Robolectric activity, then waits until UnityPlayer has collected the number
 * of messages that step should send back. Sign-in is walked activity by activity: each started
 * intent and each activity result is forwarded by hand, and an HTTP request takes the browser's
 * place. Local servers on ports 18081 to 18084 answer the network calls. They are stopped in a
 * finally block, so a failing step still frees the ports.
 */
package kr.co.sysavan.unitywrapper

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.content.pm.Signature
import android.net.Uri
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.unity3d.player.UnityPlayer
import java.net.HttpURLConnection
import java.net.URL
import kr.co.sysavan.stubs.MembershipServer
import kr.co.sysavan.stubs.PIDServerStub
import kr.co.sysavan.stubs.PushServer
import kr.co.sysavan.stubs.WebLogServer
import net.openid.appauth.RedirectUriReceiverActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import kr.co.sysavan.waitFor

/**
 * Plays Unity on Robolectric's Android: the game's activity calls the bridge in a game's order, against the
 * servers' stand-ins on the manifest's ports; the UnityPlayer stand-in prints each message Unity gets.
 * Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    /**
     * Passed as the receiver name to every bridge call that reports back.
     */
    private val obj = "PIDReceiver"
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * setup() takes the activity through create, start and resume, so the bridge gets a resumed
     * activity to show dialogs and start activities from.
     */
    private val game = Robolectric.buildActivity(Activity::class.java).setup().get()


    /** Unity calls the bridge; waits for its [answers] messages. */
    private fun call(what: String, answers: Int = 1, action: () -> Unit) {
        println("Unity -> PIDWrapper.$what")
        // Counting from the size before the action means earlier messages never satisfy the wait.
        // With answers = 0 the condition already holds, and the step returns once the looper is
        // idle.
        val n = UnityPlayer.messages.size
        action()
        // Work posted to the main looper, such as coroutines launched on Dispatchers.Main, only
        // runs when Robolectric's paused looper is idled.
        ShadowLooper.idleMainLooper()
        waitFor { UnityPlayer.messages.size >= n + answers }
    }

    /**
     * The intent must name an explicit component; the !! throws on an implicit one.
     */
    private fun start(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()

    /** The sign-in pages run; the browser opens the login page and returns its redirect to the app. */
    private fun login() {
        PIDWrapper.login(game, obj)
        // Each hop only records the intent it started, so the next activity is built by hand from
        // it: the bridge activity, then the activity it starts for a result, then the
        // authorization activity that one starts.
        val wrapper = start(shadowOf(game).nextStartedActivity).get()
        val pidIntent = shadowOf(wrapper).nextStartedActivityForResult.intent
        val pid = start(pidIntent).get()
        val authIntent = shadowOf(pid).nextStartedActivityForResult.intent
        val auth = start(authIntent)
        // The authorization activity hands the login URL to a browser as the data of a VIEW
        // intent.
        val page = shadowOf(auth.get()).nextStartedActivity.dataString
        // Redirects are not followed, so the Location header, which is the redirect the page sends
        // back to the app, can be read instead of loaded.
        val redirect = (URL(page).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.getHeaderField("Location")
        println("Browser: login page redirects to $redirect")
        // Delivering the redirect to AppAuth's receiver activity does what a browser would do on
        // following it.
        val receiver = start(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).setClass(app, RedirectUriReceiverActivity::class.java)).get()
        // The receiver forwards the response to the authorization activity as a new intent; pause
        // and resume make that activity handle it as it would on returning from the browser.
        auth.newIntent(shadowOf(receiver).nextStartedActivity).pause().resume()
        shadowOf(pid).receiveResult(authIntent, shadowOf(auth.get()).resultCode, shadowOf(auth.get()).resultIntent)
        // The code exchange runs outside this call, so the result is only complete once that
        // activity has finished itself.
        waitFor { pid.isFinishing }
        shadowOf(wrapper).receiveResult(pidIntent, shadowOf(pid).resultCode, shadowOf(pid).resultIntent)
    }

    /** A parent works out the kids lock's question. */
    private fun answerKidsLock() {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The first two numbers in the message are the factors; for a question on 4 and 7 the
        // parent types 28.
        val (a, b) = Regex("\\d+").findAll(shadowOf(dialog).message).map { it.value.toInt() }.toList()
        println("Parent: ${shadowOf(dialog).message} ${a * b}")
        (shadowOf(dialog).view as EditText).setText("${a * b}")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun play() {
        // No browser here: the app's own web page serves as one, and its descriptor needs a signature.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("00"))
        // Only the PID server hands back an instance to stop; the other servers are stopped
        // through their objects.
        val id = PIDServerStub().start(18081)
        WebLogServer.start(18082)
        PushServer.start(18083)
        MembershipServer.start(18084)
        try {
            // init and setupSDK send nothing back to Unity, so their steps wait for zero messages.
            call("init", 0) { PIDWrapper.init() }
            call("setupSDK (Google, portrait)", 0) { PIDWrapper.setupSDK(game, "example-key", 0, 10000L, true, "example-cms", false) }
            call("login") { login() }
            call("fetchUserInfo") { PIDWrapper.fetchUserInfo(game, obj) }
            call("performActionWithFreshTokens") { PIDWrapper.performActionWithFreshTokens(game, obj, true) }
            call("syncSDK") { PIDWrapper.syncSDK(game, obj) }
            call("getVSKUS") { PIDWrapper.getVSKUS(game, obj) }
            // The membership page opens as an activity instead of answering with a message; the
            // next line builds that activity to show which one was asked for.
            call("startMembershipPage", 0) { PIDWrapper.startMembershipPage(game) }
            println("Opened: " + start(shadowOf(game).nextStartedActivity).get().javaClass.simpleName)
            call("checkTestCallback") { PIDWrapper.checkTestCallback(game, obj) }
            call("checkTestCallback") { PIDWrapper.checkTestCallback(game, obj) }
            // The parent answers inside the same step, so the message awaited is the one sent once
            // the dialog is answered.
            call("showKidsLock") { PIDWrapper.showKidsLock(game, obj); answerKidsLock() }
            call("showLogoutConfirmPopupIfNeed") {
                PIDWrapper.showLogoutConfirmPopupIfNeed(game, obj)
                // Idling first lets the call's main-thread work run before the latest dialog is
                // read.
                ShadowLooper.idleMainLooper()
                println("Player: keeps signed in")
                // The negative button is cancel, which reports CANCELED and leaves the session
                // signed in, so the logout step still has a session.
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            }
            call("logout") { PIDWrapper.logout(game, obj) }
        } finally {
            id.stop()
            WebLogServer.stop()
            PushServer.stop()
            MembershipServer.stop()
        }
    }
}
