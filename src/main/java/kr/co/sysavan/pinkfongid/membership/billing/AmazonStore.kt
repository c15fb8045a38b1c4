/*
 * Turns the Amazon in-app purchasing listener into suspend calls. Each request stores the waiting
 * coroutine's continuation and starts the PurchasingService call. The matching listener callback
 * then resumes it with a Result and clears the field. One continuation is kept per kind of call,
 * so calls of one kind must not overlap: a second call before the answer replaces the first
 * continuation, which then never resumes.
 */
package kr.co.sysavan.pinkfongid.membership.billing

import android.content.Context
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest

internal class AmazonStore(context: Context) : Store, PurchasingListener {
    private var updates: Continuation<Result<List<StorePurchase>>>? = null
    private var bought: Continuation<Result<List<StorePurchase>>>? = null

    init {
        // Registered once, when the store is made and before any request, so responses can reach
        // this object.
        PurchasingService.registerListener(context, this)
    }

    override suspend fun purchases() = suspendCancellableCoroutine {
        updates = it
        // true asks for the full purchase history, not only changes since the last call.
        PurchasingService.getPurchaseUpdates(true)
    }

    override suspend fun purchase(request: PurchaseRequest) = suspendCancellableCoroutine {
        bought = it
        PurchasingService.purchase(request.sku)
    }

    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
        updates?.resume(
            if (response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                Result.Success(response.receipts.filter { !it.isCanceled }.map { StorePurchase(it.sku, it.receiptId) })
            else Result.Error(State.AmazonBillingFailed)
        )
        // Cleared after resuming, so a later response with nothing waiting does nothing.
        updates = null
    }

    override fun onPurchaseResponse(response: PurchaseResponse) {
        val receipt = response.receipt
        bought?.resume(
            when (response.requestStatus) {
                // A successful answer without a receipt gives an empty list.
                PurchaseResponse.RequestStatus.SUCCESSFUL -> Result.Success(listOfNotNull(receipt?.let { StorePurchase(it.sku, it.receiptId) }))
                // Nothing new to send: the owned purchase comes back through purchases() in the
                // sync that follows.
                PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> Result.Success(emptyList())
                PurchaseResponse.RequestStatus.INVALID_SKU -> Result.Error(State.InvalidItem)
                PurchaseResponse.RequestStatus.FAILED -> Result.Error(State.PurchaseUserCanceled)
                else -> Result.Error(State.AmazonBillingFailed)
            }
        )
        bought = null
    }
}
