/*
 * Bridges Unity calls to the sign-in and profile flows: the static start methods open this
 * activity with a flow name and a Unity object name, and the activity runs the matching launcher
 * and reports back through CallbackPayload. Both launchers are fields that observe this activity's
 * lifecycle, and onPostCreate starts one only on a fresh create. The membership and more-apps
 * entries start their screens directly, without this activity.
 */
package kr.co.sysavan.unitywrapper

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.PinkfongIDActivityResultLauncher
import kr.co.sysavan.pinkfongid.membership.ui.CustomTabWebActivity
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity

/**
 * Transparent host for the sign-in launchers: starts the flow named by EXTRA_FLOW, sends the result
 * to the Unity object named by EXTRA_NAME and finishes.
 */
class PIDWrapperActivity : ComponentActivity() {
    /**
     * Read from the intent on each use, so a missing name reaches CallbackPayload as null.
     */
    private val unityCallbackObjectName get() = intent.getStringExtra(EXTRA_NAME)

    private val loginLauncher = PinkfongIDActivityResultLauncher.Login(activityResultRegistry) {
        CallbackPayload(unityCallbackObjectName, it).SendMessage()
        // finish follows the message so this transparent activity never outlives the result.
        finish()
    }.also { lifecycle.addObserver(it) }

    // The profile page gives no result: Unity is told whether the user is still signed in.
    private val profileLauncher = PinkfongIDActivityResultLauncher.ShowProfile(activityResultRegistry) {
        CallbackPayload(unityCallbackObjectName, PinkfongID.LoginResult(PinkfongID.isAuthorized(), null, null)).SendMessage()
        finish()
    }.also { lifecycle.addObserver(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Obtains the PinkfongID instance with this activity before either flow starts.
        PinkfongID.getInstance(this)
    }

    // The launchers register on ON_CREATE, which comes after onCreate; a recreated activity waits for its result.
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (savedInstanceState != null) return
        when (intent.getStringExtra(EXTRA_FLOW)) {
            FLOW_PROFILE -> profileLauncher.launchShowProfile()
            else -> {
                // A login within 2 s of the last one is dropped: this activity then has nothing to wait for.
                val started = PinkfongID.authStartFlowTime
                // Any flow value other than profile starts a login; signup only changes the flag
                // passed in.
                loginLauncher.launchLogin(intent.getStringExtra(EXTRA_FLOW) == FLOW_SIGNUP)
                if (PinkfongID.authStartFlowTime == started) finish()
            }
        }
    }

    companion object {
        /**
         * Extra keys shared by start and the reads in this activity; the flow value chooses the
         * launcher in onPostCreate.
         */
        private const val EXTRA_NAME = "unityCallbackObjectName"
        private const val EXTRA_FLOW = "flow"
        private const val FLOW_SIGNUP = "signup"
        private const val FLOW_PROFILE = "profile"
        private const val MORE_APPS_URL = "https://pid.example/moreapps"

        /**
         * Not started for a result: the outcome returns only through the Unity message.
         */
        private fun start(activity: Activity, name: String?, flow: String) = activity.startActivity(
            Intent(activity, PIDWrapperActivity::class.java).putExtra(EXTRA_NAME, name).putExtra(EXTRA_FLOW, flow)
        )

        @JvmStatic fun startActivityForLogin(activity: Activity, name: String?) = start(activity, name, "login")
        @JvmStatic fun startActivityForSignup(activity: Activity, name: String?) = start(activity, name, FLOW_SIGNUP)
        @JvmStatic fun startActivityForProfile(activity: Activity, name: String?) = start(activity, name, FLOW_PROFILE)

        @JvmStatic fun startActivityForMembership(activity: Activity, name: String?) =
            activity.startActivity(Intent(activity, ProductActivity::class.java))

        @JvmStatic fun startActivityForMoreApps(activity: Activity, name: String?) =
            CustomTabWebActivity.showKidsLockAndStart(MORE_APPS_URL, activity)
    }
}
