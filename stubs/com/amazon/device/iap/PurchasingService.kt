// Stand-in for Amazon In-App Purchasing: answers unpaid (no receipts; a purchase fails as when the user cancels).
package com.amazon.device.iap

import android.content.Context
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.RequestId

interface PurchasingListener {
    fun onPurchaseResponse(response: PurchaseResponse)
    fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse)
}

object PurchasingService {
    private var listener: PurchasingListener? = null

    @JvmStatic
    fun registerListener(context: Context, listener: PurchasingListener) {
        this.listener = listener
    }

    @JvmStatic
    fun purchase(sku: String) = RequestId().also {
        // Here the listener is called before purchase returns its RequestId, whereas Amazon's
        // service answers later, asynchronously.
        listener?.onPurchaseResponse(PurchaseResponse(it, PurchaseResponse.RequestStatus.FAILED, null))
    }

    @JvmStatic
    fun getPurchaseUpdates(reset: Boolean) = RequestId().also {
        listener?.onPurchaseUpdatesResponse(PurchaseUpdatesResponse(it, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, emptyList()))
    }
}
