package kr.co.sysavan.pinkfongid.membership.ui

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import kr.co.sysavan.pinkfongid.membership.Config as MembershipConfig
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.HiddenFragment
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.stubs.MembershipServer
import org.junit.After
import org.junit.Assert.assertEquals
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

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    private fun open() = Robolectric.buildActivity(ProductActivity::class.java).setup()

    private fun ProductActivity.cards(): List<String> {
        val cards = findViewById<RecyclerView>(R.id.product_list).findViewById<RecyclerView>(R.id.product_item_list) ?: return emptyList()
        return (0 until cards.childCount).map { cards.getChildAt(it).findViewById<TextView>(R.id.product_item_title).text.toString() }
    }

    private fun ProductActivity.click(id: Int) = findViewById<RecyclerView>(R.id.product_list).findViewById<View>(id).performClick()

    /** Answers the parental gate's sum. */
    private fun passKidsLock() {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val (a, b) = Regex("\\d+").findAll(shadowOf(dialog).message).map { it.value.toInt() }.toList()
        (shadowOf(dialog).view as EditText).setText((a * b).toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun serverDownShowsErrorAndRetryReloadsOnceItIsUp() {
        val activity = open().get()
        val error = activity.findViewById<View>(R.id.product_network_error)
        waitFor { error.visibility == View.VISIBLE }
        val image = activity.findViewById<ImageView>(R.id.network_error)
        assertEquals(app.getDrawable(R.drawable.error_network_pinkfong)!!.constantState, image.background.constantState)

        val manager = app.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(null)
        MembershipServer.start(18084)
        activity.findViewById<View>(R.id.product_page_retry).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("offline, retry does nothing", View.VISIBLE, error.visibility)

        connectivity.setActiveNetworkInfo(network)
        activity.findViewById<View>(R.id.product_page_retry).performClick()
        waitFor { activity.cards().size == 3 }
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun restoreLinksAndHiddenScreen() {
        MembershipServer.start(18084)
        val activity = open().get()
        waitFor { activity.cards().size == 3 }

        activity.click(R.id.product_restore)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.membership_restore_nothing), ShadowToast.getTextOfLatestToast())

        activity.click(R.id.product_contact)
        assertNull("the gate comes first", shadowOf(activity).nextStartedActivity)
        passKidsLock()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(CustomTabWebActivity::class.java.name, web.component!!.className)
        assertEquals(app.getString(R.string.pinkfong_contect), web.dataString)

        repeat(9) { activity.click(R.id.product_hidden) }
        ShadowLooper.idleMainLooper()
        assertNull(activity.supportFragmentManager.findFragmentByTag("hidden_fragment"))
        activity.click(R.id.product_hidden)
        ShadowLooper.idleMainLooper()
        val hidden = activity.supportFragmentManager.findFragmentByTag("hidden_fragment") as HiddenFragment
        hidden.requireView().findViewById<SwitchCompat>(R.id.pre_live_switch).performClick()
        assertEquals("pre live : ON", ShadowToast.getTextOfLatestToast())
        activity.onBackPressed()
        waitFor { activity.cards() == listOf("Pinkfong Plus 1 week (pre-live)\n$1.49") }
    }
}
