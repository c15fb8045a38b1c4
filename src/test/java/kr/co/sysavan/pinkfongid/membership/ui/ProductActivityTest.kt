/*
 * Runs Robolectric UI tests of the ProductActivity product page on a very tall screen, so all
 * three product cards are laid out at once. setUp initialises SSCore and MembershipManager. Each
 * test starts MembershipServer itself if it needs one, which lets the first test see a page with
 * no server. The helpers find cards through the nested product RecyclerViews, click views inside
 * the list, and pass the multiplication parental gate. The last test runs the whole login chain,
 * including AppAuth and a PID server stub, by hand across an activity recreation.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.Config as MembershipConfig
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.HiddenFragment
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductFragment
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductViewModelImpl
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.stubs.MembershipServer
import kr.co.sysavan.stubs.PIDServerStub
import net.openid.appauth.AuthorizationManagementActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import kr.co.sysavan.waitFor

/**
 * The h2000dp qualifier matters because cards() only sees children the RecyclerView has laid out,
 * so a short screen would hide cards.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ProductActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        SSCore.initialize(app, "test")
        MembershipManager.init(app, MembershipConfig.newBuilder().setServer(MembershipConfig.Server.Interactive(true, 2000, 0)).build())
    }

    @After
    fun tearDown() = MembershipServer.stop()


    private fun open() = Robolectric.buildActivity(ProductActivity::class.java).setup()

    /**
     * Returns an empty list while the inner card list is not yet inflated, so waitFor loops can
     * poll before the page has loaded. It returns the title text of each laid-out card in display
     * order.
     */
    private fun ProductActivity.cards(): List<String> {
        val cards = findViewById<RecyclerView>(R.id.product_list).findViewById<RecyclerView>(R.id.product_item_list) ?: return emptyList()
        return (0 until cards.childCount).map { cards.getChildAt(it).findViewById<TextView>(R.id.product_item_title).text.toString() }
    }

    /**
     * Clicks the first card whose title contains name. If no card matches, first throws
     * NoSuchElementException.
     */
    private fun ProductActivity.clickCard(name: String) = findViewById<RecyclerView>(R.id.product_list)
        .findViewById<RecyclerView>(R.id.product_item_list).let { cards ->
            (0 until cards.childCount).map { cards.getChildAt(it) }.first { name in it.findViewById<TextView>(R.id.product_item_title).text }
        }.performClick()

    /**
     * The lookup is scoped to product_list because the restore, contact and hidden buttons are
     * rows inside that list.
     */
    private fun ProductActivity.click(id: Int) = findViewById<RecyclerView>(R.id.product_list).findViewById<View>(id).performClick()

    /** Answers the parental gate's sum. */
    private fun passKidsLock() {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Reads the two numbers from the dialog message and types their product, the answer the
        // gate accepts.
        val (a, b) = Regex("\\d+").findAll(shadowOf(dialog).message).map { it.value.toInt() }.toList()
        (shadowOf(dialog).view as EditText).setText((a * b).toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun serverDownShowsErrorAndRetryReloadsOnceItIsUp() {
        // No server has been started, so the page load fails and the network error view is
        // expected to appear.
        val activity = open().get()
        val error = activity.findViewById<View>(R.id.product_network_error)
        waitFor { error.visibility == View.VISIBLE }
        val image = activity.findViewById<ImageView>(R.id.network_error)
        // Comparing constant states checks which drawable is shown, since the drawable instances
        // themselves differ.
        assertEquals(app.getDrawable(R.drawable.error_network_pinkfong)!!.constantState, image.background.constantState)

        val manager = app.getSystemService(ConnectivityManager::class.java)
        // The current network info is kept so it can be restored after the offline check.
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // A null active network means offline. Even with the server now up, retry leaves the error
        // visible while offline.
        connectivity.setActiveNetworkInfo(null)
        MembershipServer.start(18084)
        activity.findViewById<View>(R.id.product_page_retry).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("offline, retry does nothing", View.VISIBLE, error.visibility)

        connectivity.setActiveNetworkInfo(network)
        activity.findViewById<View>(R.id.product_page_retry).performClick()
        // Once the network is back, the same retry loads the three cards and hides the error.
        waitFor { activity.cards().size == 3 }
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun restoreLinksAndHiddenScreen() {
        MembershipServer.start(18084)
        val activity = open().get()
        waitFor { activity.cards().size == 3 }

        activity.click(R.id.product_restore)
        // With no purchases owned, restore ends with the nothing-to-restore toast.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.membership_restore_nothing), ShadowToast.getTextOfLatestToast())

        activity.click(R.id.product_contact)
        // Contact must not start anything until the kids lock is passed. After that, it opens
        // CustomTabWebActivity with the contact URL as its data.
        assertNull("the gate comes first", shadowOf(activity).nextStartedActivity)
        passKidsLock()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(CustomTabWebActivity::class.java.name, web.component!!.className)
        assertEquals(app.getString(R.string.pinkfong_contect), web.dataString)

        // Nine taps leave the hidden screen closed, and the tenth tap opens it.
        repeat(9) { activity.click(R.id.product_hidden) }
        ShadowLooper.idleMainLooper()
        assertNull(activity.supportFragmentManager.findFragmentByTag("hidden_fragment"))
        activity.click(R.id.product_hidden)
        ShadowLooper.idleMainLooper()
        val hidden = activity.supportFragmentManager.findFragmentByTag("hidden_fragment") as HiddenFragment
        hidden.requireView().findViewById<SwitchCompat>(R.id.pre_live_switch).performClick()
        assertEquals("pre live : ON", ShadowToast.getTextOfLatestToast())
        // Leaving before the token fetch answers: the answer finds no screen, and nothing crashes.
        val crashes = mutableListOf<Throwable>()
        // Exceptions thrown on the test thread are collected here, so a late callback crashing
        // after the screen is gone would fail the final assertion.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        // The app's own signatures are read during the AppAuth browser lookup, so one is installed
        // before the token request.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("00"))
        hidden.requireView().findViewById<View>(R.id.access_token).performClick()
        activity.onBackPressed()
        // After going back, the page reloads against pre-live and shows only the weekly pre-live
        // card with its price.
        waitFor { activity.cards() == listOf("Plus 1 week (pre-live)\n$1.49") }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun pageRestoredInANewProcessListsProducts() {
        MembershipServer.start(18084)
        // The state is saved from one activity and used to build a second one. Exactly one
        // ProductFragment afterwards means the restored fragment is reused rather than joined by a
        // new one.
        val state = Bundle().also { open().saveInstanceState(it) }
        val activity = Robolectric.buildActivity(ProductActivity::class.java).setup(state).get()
        waitFor { activity.cards().size == 3 }
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is ProductFragment })
    }

    /**
     * Builds and starts whatever activity an intent names, so the test can run the launched
     * activities itself. It throws if the intent has no explicit component.
     */
    private fun start(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java), intent).setup()

    @Test
    fun loginThenPurchaseSurvivesRecreationPassesTheGateAndEndsUnpaid() {
        MembershipServer.start(18084)
        val pidServer = PIDServerStub().start(18081)
        // No browser under Robolectric: sign-in falls to the app's own, whose descriptor needs a signature.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("00"))
        try {
            val controller = open()
            waitFor { controller.get().cards().size == 3 }
            // Tapping the Song pack card shows an offer dialog. Its neutral button starts login
            // for result.
            controller.get().clickCard("Song pack")
            val offer = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(shadowOf(offer).message.contains("Song pack"))
            offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            ShadowLooper.idleMainLooper()
            val pidIntent = shadowOf(controller.get()).nextStartedActivityForResult.intent

            // The activity is recreated while login is still pending. The recreated activity must
            // not start a second login.
            val activity = controller.recreate().get()
            assertNull("no second login", shadowOf(activity).nextStartedActivityForResult)
            // Runs the login chain manually. The PID activity starts AppAuth's management
            // activity, which opens the stub's authorize URL. The test fetches that URL without
            // following redirects and feeds the Location redirect back as the response intent.
            val pid = start(pidIntent).get()
            val authIntent = shadowOf(pid).nextStartedActivityForResult.intent
            val auth = start(authIntent)
            val url = shadowOf(auth.get()).nextStartedActivity.dataString
            val location = (URL(url).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.getHeaderField("Location")
            auth.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app, Uri.parse(location))).pause().resume()
            // The auth result is passed to the PID activity. Once that activity finishes, its
            // result reaches the recreated page under the LoginAndPurchase request code.
            shadowOf(pid).receiveResult(authIntent, shadowOf(auth.get()).resultCode, shadowOf(auth.get()).resultIntent)
            waitFor { pid.isFinishing }
            shadowOf(activity).callOnActivityResult(RequestCode.LoginAndPurchase.code, shadowOf(pid).resultCode, shadowOf(pid).resultIntent)
            assertTrue(PinkfongID.isAuthorized())

            val viewModel = ViewModelProvider(activity)[ProductViewModelImpl::class.java]
            val progress = mutableListOf<Boolean>()
            // After login the kids lock gate appears before the purchase goes ahead. Progress is
            // observed from that point on.
            waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == app.getString(kr.co.sysavan.kidslock.R.string.kidslock_title) }
            viewModel.progress.observeForever { progress += it }
            passKidsLock()
            // Progress turns on and then off around the purchase. The test's billing ends it as
            // cancelled, which shows no toast and leaves the purchase state false.
            waitFor { progress.takeLast(2) == listOf(true, false) }
            assertNull("a cancelled purchase is silent", ShadowToast.getLatestToast())
            assertFalse(viewModel.isPurchased.value!!)
        } finally {
            // Logging out and stopping the PID stub in finally keeps the signed-in state and the
            // port from leaking into other tests.
            var out = false
            PinkfongID.logoutAsync(false) { out = true }
            waitFor { out }
            pidServer.stop()
        }
    }
}
