/*
 * Implements Store on Play Billing: each call makes sure the client is connected, then suspends on
 * the billing callbacks. purchases gathers in-app and subscription purchases. purchase looks up
 * the SKU's details and launches the billing flow, leaving its continuation in flow for the
 * purchases listener to resume. Only purchases whose signature checks out are returned, each as a
 * StorePurchase of its first SKU and its purchase token.
 */
package kr.co.sysavan.pinkfongid.membership_google

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kr.co.sysavan.pinkfongid.membership.billing.Store
import kr.co.sysavan.pinkfongid.membership.billing.StorePurchase
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest

internal class GoogleStore(context: Context) : Store {
    /**
     * Set only while a billing flow awaits its result. Whichever side resumes it first, the
     * listener or a failed launch, clears it, so the continuation is resumed once.
     */
    private var flow: Continuation<Result<List<StorePurchase>>>? = null
    /**
     * Cleared by the disconnect callback, so the next call reconnects.
     */
    private var connected = false
    /**
     * ITEM_ALREADY_OWNED counts as success, so an owned item still reports its purchases.
     */
    private val client = BillingClient.newBuilder(context).enablePendingPurchases().setListener { result, purchases ->
        flow?.resume(
            if (result.responseCode == BillingResponseCode.OK || result.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                val valid = valid(purchases.orEmpty())
                // One failed signature fails the whole result: two purchases with one valid give
                // UnknownError. An OK result with no purchases gives an empty Success.
                if (valid.size < purchases.orEmpty().size) Result.Error(State.UnknownError) else Result.Success(valid)
            } else Result.Error(state(result))
        )
        flow = null
    }.build()

    override suspend fun purchases() = connect {
        val all = mutableListOf<Purchase>()
        for (type in listOf(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS)) {
            // Each query's purchases are added before its code is checked. The first non-OK code
            // ends the call with that error.
            val result = suspendCancellableCoroutine { c ->
                client.queryPurchasesAsync(type) { r, list -> all += list; c.resume(r) }
            }
            if (result.responseCode != BillingResponseCode.OK) return@connect Result.Error(state(result))
        }
        Result.Success(valid(all))
    }

    override suspend fun purchase(request: PurchaseRequest) = connect {
        // Only the Google request variant is accepted; any other type fails the cast.
        val google = request as PurchaseRequest.Google
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(google.sku)).setType(google.type).build()
        // The details query's own result code is ignored, and a null or empty list means
        // InvalidItem.
        val details = suspendCancellableCoroutine<SkuDetails?> { c ->
            client.querySkuDetailsAsync(params) { _, list -> c.resume(list?.firstOrNull()) }
        } ?: return@connect Result.Error(State.InvalidItem)
        // flow is set before the launch, so the listener can resume this call.
        suspendCancellableCoroutine { c ->
            flow = c
            val result = client.launchBillingFlow(google.activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
            // A launch that fails at once resumes with its error, unless the listener has already
            // taken flow.
            if (result.responseCode != BillingResponseCode.OK && flow != null) {
                flow = null
                c.resume(Result.Error(state(result)))
            }
        }
    }

    private suspend fun connect(block: suspend () -> Result<List<StorePurchase>>): Result<List<StorePurchase>> {
        if (!connected) {
            val result = suspendCancellableCoroutine { c ->
                client.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(result: BillingResult) {
                        // isActive keeps a late setup callback from resuming a wait that was
                        // cancelled or already resumed.
                        if (c.isActive) c.resume(result)
                    }

                    override fun onBillingServiceDisconnected() {
                        connected = false
                    }
                })
            }
            connected = result.responseCode == BillingResponseCode.OK
            if (!connected) return Result.Error(state(result))
        }
        return block()
    }

    /** The purchases whose signature checks out under Security.BASE_64_ENCODED_PUBLIC_KEY. */
    private fun valid(purchases: List<Purchase>) = purchases
        .filter { Security.verifyPurchase(Security.BASE_64_ENCODED_PUBLIC_KEY, it.originalJson, it.signature) }
        .map { StorePurchase(it.skus.first(), it.purchaseToken) }

    /**
     * Maps billing codes to States; any code not listed becomes UnknownError.
     */
    private fun state(result: BillingResult) = when (result.responseCode) {
        BillingResponseCode.USER_CANCELED -> State.PurchaseUserCanceled
        BillingResponseCode.ITEM_UNAVAILABLE -> State.InvalidItem
        BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.BILLING_UNAVAILABLE,
        BillingResponseCode.SERVICE_DISCONNECTED -> State.GoogleBillingUnavailable
        else -> State.UnknownError
    }
}
