/*
 * Runs the membership side. init picks a store for the configured market and a MembershipApi for
 * the server. Every other call needs init first, since config, api and store are lateinit and
 * throw when read before it. A sync gathers the store's owned purchases plus any just bought, adds
 * the PinkfongID access token when signed in, and sends both to the server. It then caches the
 * returned virtual SKUs and copies the registration token and a paid flag into the push
 * preferences. A purchase runs the store's flow and then syncs the new purchases the same way.
 */
package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.billing.AmazonStore
import kr.co.sysavan.pinkfongid.membership.billing.Store
import kr.co.sysavan.pinkfongid.membership.billing.StorePurchase
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.data.remote.MembershipApi
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership_google.GoogleStore
import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sspush.SSPushPref
import org.json.JSONArray

/** What showLogoutConfirmPopupIfNeed reports. */
enum class LogoutStatus { LOGGED_OUT, CANCELED, NOT_LOGGED_IN }

object MembershipManager {
    lateinit var config: Config
        private set
    internal lateinit var api: MembershipApi
    private lateinit var store: Store
    /**
     * The virtual SKUs of the last successful sync; a failed sync keeps the previous list.
     */
    private var ownedVSKUs = emptyList<String>()

    @JvmStatic
    val isTest get() = config.server.isTest

    /** Picks the store of config.market and the server of the manifest setting membership.serverUrl. */
    @JvmStatic
    fun init(context: Context, config: Config) {
        val app = context.applicationContext
        if (SSShared.appctx == null) SSShared.appctx = app
        this.config = config
        val amazon = config.market is Config.Market.Amazon
        // Sets the process-wide Market.current to match the configured market.
        Market.current = if (amazon) Market.AMAZON else Market.GOOGLE_PLAY
        store = if (amazon) AmazonStore(app) else GoogleStore(app)
        // Without the manifest setting, the default server address is used.
        val url = SSCoreUtils.getMetaDataString(app, "membership.serverUrl") ?: "https://membership.example"
        api = MembershipApi(url, config.server)
    }

    /**
     * PinkfongID builds its config only on its first getInstance, so isTest counts only if this is
     * that first call.
     */
    @JvmStatic
    fun getPinkfongId() = PinkfongID.getInstance(SSShared.appctx, isTest)

    @JvmStatic
    fun getOwnedVSKUs() = ownedVSKUs

    /** Calls back on the main thread with the owned virtual SKUs, or the State that stopped the sync. */
    @JvmStatic
    fun sync(params: SyncParams) {
        // The result, success or failure, goes to the callback on the main thread; with no
        // callback set it is dropped.
        SSShared.applicationScope.launch(Dispatchers.Main) { params.callback?.invoke(sync(emptyList())) }
    }

    /** Sends the store's valid purchases and the new ones with the signed-in user's token; signed out, the server answers for these purchases only. */
    internal suspend fun sync(bought: List<StorePurchase>): Result<List<String>> {
        // A store error ends the sync before any server request. The store's owned purchases come
        // first in the list, then the new ones.
        val purchases = when (val result = store.purchases()) {
            is Result.Success -> result.data + bought
            is Result.Error -> return result
        }
        val pid = getPinkfongId()
        // Waits for the token callback. An empty token becomes null, and MembershipApi then sends
        // no Authorization header.
        val token = if (pid.isLoggedIn()) suspendCoroutine<String?> { c -> pid.fetchAccessTokenAsync(false) { c.resume(it.accessToken.ifEmpty { null }) } } else null
        return when (val result = api.sync(token, purchases)) {
            is Result.Error -> result
            is Result.Success -> {
                // A reply without vSkus counts as owning nothing, which also sets membershipPaid
                // to false.
                val vSkus = result.data.optJSONArray("vSkus") ?: JSONArray()
                ownedVSKUs = (0 until vSkus.length()).map { vSkus.getString(it) }
                // optString gives an empty string when rgToken is absent.
                SSPushPref.membershipRgToken.set(result.data.optString("rgToken"))
                SSPushPref.membershipPaid.set(ownedVSKUs.isNotEmpty())
                Result.Success(ownedVSKUs)
            }
        }
    }

    /**
     * A store error is returned as is; a successful purchase is followed by a sync that includes
     * the new purchases.
     */
    internal suspend fun purchase(request: PurchaseRequest) = when (val result = store.purchase(request)) {
        is Result.Success -> sync(result.data)
        is Result.Error -> result
    }

    @JvmStatic
    fun showKidsLock(activity: Activity, ok: () -> Unit, fail: () -> Unit) = KidsLock(activity, ok, fail).show()

    /** Signed in: asks to confirm and logs out on yes. Signed out: reports NOT_LOGGED_IN with no dialog. */
    @JvmStatic
    fun showLogoutConfirmPopupIfNeed(activity: Activity, callback: (LogoutStatus) -> Unit) {
        val pid = getPinkfongId()
        // Returns at once with NOT_LOGGED_IN and shows no dialog.
        if (!pid.isLoggedIn()) return callback(LogoutStatus.NOT_LOGGED_IN)
        AlertDialog.Builder(activity)
            .setMessage(R.string.membership_logout_confirm)
            .setPositiveButton(R.string.membership_logout) { _, _ ->
                pid.logoutAsync(true) {
                    ownedVSKUs = emptyList()
                    callback(LogoutStatus.LOGGED_OUT)
                }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> callback(LogoutStatus.CANCELED) }
            .setOnCancelListener { callback(LogoutStatus.CANCELED) }
            .show()
    }
}
