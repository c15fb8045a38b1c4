/*
 * Runs Robolectric tests of MembershipManager against a local stub membership server, which is
 * started on port 18084 before each test and stopped after it. The fake BillingClient purchase
 * list is also emptied after each test. Sync tests first call initGoogle to set the Google market
 * and the purchase key. syncNow and await turn the callback-based APIs into blocking calls by
 * pumping the main looper until a result shows up. The kids-lock and logout tests drive real
 * AlertDialogs through Robolectric shadows and record which callback fires.
 */
package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.pm.Signature
import android.net.Uri
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership_google.Security
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sspush.SSPushPref
import kr.co.sysavan.stubs.MembershipServer
import org.junit.After
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MembershipCoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        MembershipServer.start(18084)
        SSShared.appctx = app
    }

    @After
    fun tearDown() {
        MembershipServer.stop()
        // testPurchases is shared static fake state, so clearing it keeps a purchase added in one
        // test out of the next test's sync.
        BillingClient.testPurchases.clear()
    }

    private fun initGoogle() {
        // The key is assigned before init so that it is in place before any sync checks a purchase
        // signature.
        Security.BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA"
        MembershipManager.init(app, Config.newBuilder().setMarket(Config.Market.Google)
            .setServer(Config.Server.Interactive(true, 10000L, 1)).setScreenVertical().build())
    }

    /**
     * Polls up to 500 times, sleeping 10 ms between tries, so it gives up after about 5 seconds
     * plus looper work. Each round idles the main looper first, so callbacks posted there can set
     * the value before it is read. The first non-null value is returned.
     */
    private fun <T> await(get: () -> T?): T {
        repeat(500) {
            ShadowLooper.idleMainLooper()
            get()?.let { return it }
            Thread.sleep(10)
        }
        error("no callback")
    }

    private fun syncNow(): Result<List<String>> {
        var result: Result<List<String>>? = null
        // The callback stores the result; await then pumps the looper until it is set.
        MembershipManager.sync(SyncParams.Builder().setCallback { result = it }.build())
        return await { result }
    }

    @Test
    fun syncReportsOwnedSkusRefusesUnsignedPurchasesAndFailsWhenServerIsDown() {
        initGoogle()
        // The paid flag is preset to true so the test can see sync overwrite it with false once
        // the server reports no owned SKUs.
        SSPushPref.membershipPaid.set(true)
        assertEquals(Result.Success(emptyList<String>()), syncNow())
        assertEquals(emptyList<String>(), MembershipManager.getOwnedVSKUs())
        assertEquals("push keeps the synced paid state", false, SSPushPref.membershipPaid.get(true))

        // The purchase carries a signature that does not verify against the configured key, so
        // sync still reports nothing owned.
        BillingClient.testPurchases += Purchase("""{"productId":"songs.pack","purchaseToken":"t1"}""", "c2lnbmF0dXJl")
        assertEquals(Result.Success(emptyList<String>()), syncNow())

        MembershipServer.stop()
        // With the server down, sync exhausts its retries and ends in RetryOver instead of
        // hanging.
        assertEquals(Result.Error(State.RetryOver), syncNow())

        // Re-initialising with the Amazon market while the server is back shows that sync succeeds
        // again under a different market config.
        MembershipManager.init(app, Config.newBuilder().setMarket(Config.Market.Amazon(true))
            .setServer(Config.Server.Interactive(true, 10000L, 1)).build())
        MembershipServer.start(18084)
        assertEquals(Result.Success(emptyList<String>()), syncNow())
    }

    @Test
    fun pageLoadsServerProductsAndUnpaidPurchaseIsCancelled() = runBlocking {
        initGoogle()
        val useCase = Injector.provideProductUseCase(app)
        // loadPage(false) returns the three server products in server order, while loadPage(true)
        // returns only the single weekly product.
        val page = (useCase.loadPage(false) as Result.Success).data
        assertEquals(listOf("plus_1month", "plus_1year", "songs_pack"), page.products.map { it.productId })
        assertEquals("plus_1week", (useCase.loadPage(true) as Result.Success).data.products.single().productId)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The last product is songs_pack. Under the test billing client its purchase ends as
        // user-cancelled, so nothing is granted.
        val product: Product = page.products.last()
        assertEquals(Result.Error(State.PurchaseUserCanceled), useCase.purchase(PurchaseRequest.Google.create(activity, product)!!))
    }

    /**
     * Opens the kids lock on a fresh activity and answers it. true types the product of the two
     * numbers in the message, false types the product plus one, and null cancels the dialog. For
     * example, numbers 3 and 4 give 12 for true and 13 for false. The returned string is the
     * callback that fired, or "none" if neither fired.
     */
    private fun answerKidsLock(ok: Boolean?): String {
        var outcome = "none"
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        MembershipManager.showKidsLock(activity, { outcome = "ok" }, { outcome = "fail" })
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val (a, b) = Regex("\\d+").findAll(shadowOf(dialog).message).map { it.value.toInt() }.toList()
        (shadowOf(dialog).view as EditText).setText("${if (ok == true) a * b else a * b + 1}")
        if (ok == null) dialog.cancel() else dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the callback posted by the dialog run before the outcome is read.
        ShadowLooper.idleMainLooper()
        return outcome
    }

    @Test
    fun kidsLockPassesOnlyTheRightAnswer() {
        assertEquals("ok", answerKidsLock(true))
        assertEquals("fail", answerKidsLock(false))
        // Cancelling the dialog counts as a failure, not as a silent no-op.
        assertEquals("fail", answerKidsLock(null))
    }

    @Test
    fun signedInSyncKeepsRgTokenAndLogoutConfirmReportsEachStatus() {
        initGoogle()
        // Installed apps are signed; AppAuth's browser list reads the app's own signatures.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("00"))
        val config = AuthorizationServiceConfiguration(Uri.parse("http://localhost/a"), Uri.parse("http://localhost/t"))
        // A token response with access token "user-1" is fed into the auth state, so PinkfongID
        // treats the user as signed in without a real login.
        val request = TokenRequest.Builder(config, "client").setGrantType("refresh_token").setRefreshToken("r").build()
        MembershipManager.getPinkfongId().getAuthState()
            .update(TokenResponse.Builder(request).setAccessToken("user-1").setRefreshToken("r").build(), null)
        assertEquals(Result.Success(emptyList<String>()), syncNow())
        // A signed-in sync leaves the product use case holding an rgToken.
        assertNotNull(Injector.provideProductUseCase(app).rgToken)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val statuses = mutableListOf<LogoutStatus>()
        // Presses cancel first and confirm second. Awaiting the i-th status before the next round
        // fixes the order in which statuses are recorded.
        for ((i, button) in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE).withIndex()) {
            MembershipManager.showLogoutConfirmPopupIfNeed(activity) { statuses += it }
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(button).performClick()
            await { statuses.getOrNull(i) }
        }
        // The reset clears the last dialog, so the null check below proves that no dialog opens
        // once the user is logged out.
        ShadowAlertDialog.reset()
        MembershipManager.showLogoutConfirmPopupIfNeed(activity) { statuses += it }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The expected statuses are CANCELED for the negative button, LOGGED_OUT for the positive
        // button, and NOT_LOGGED_IN for the call made after logout.
        assertEquals(listOf(LogoutStatus.CANCELED, LogoutStatus.LOGGED_OUT, LogoutStatus.NOT_LOGGED_IN), statuses)
    }
}
