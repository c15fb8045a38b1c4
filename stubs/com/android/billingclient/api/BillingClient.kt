// Stand-in for Google Play Billing 4: answers unpaid (no purchases, the purchase flow ends user-cancelled); only a test's own call sets purchases.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject

class BillingResult(val responseCode: Int)

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val purchaseToken: String get() = json.optString("purchaseToken")
    val skus get() = arrayListOf(json.optString("productId"))
}

class SkuDetails(val originalJson: String)

class SkuDetailsParams private constructor(val skus: List<String>, val type: String) {
    class Builder {
        private var skus = listOf<String>()
        private var type = ""
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {
    class Builder {
        private var details: SkuDetails? = null
        fun setSkuDetails(details: SkuDetails) = apply { this.details = details }
        fun build() = BillingFlowParams(details)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(result: BillingResult, details: MutableList<SkuDetails>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Does nothing here; in Play Billing 4, build() throws unless this was called.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    fun startConnection(listener: BillingClientStateListener) =
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))

    fun queryPurchasesAsync(type: String, listener: PurchasesResponseListener) = listener.onQueryPurchasesResponse(
        BillingResult(BillingResponseCode.OK),
        (if (type == SkuType.INAPP) testPurchases else emptyList()).toMutableList()
    )

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) = listener.onSkuDetailsResponse(
        BillingResult(BillingResponseCode.OK),
        params.skus.map { SkuDetails(JSONObject().put("productId", it).put("type", params.type).toString()) }.toMutableList()
    )

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // Shows no purchase screen: the listener gets USER_CANCELED before OK is returned, which
        // Play reports only after the user backs out.
        listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        /** Only tests add here: the in-app purchases the store then reports as owned. */
        @JvmField
        val testPurchases = mutableListOf<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
