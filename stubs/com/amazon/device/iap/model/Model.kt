// Stand-in for Amazon In-App Purchasing's model classes: only what the membership code reads.
package com.amazon.device.iap.model

import java.util.UUID

class RequestId {
    private val id = UUID.randomUUID().toString()
    override fun toString() = id
}

/**
 * Keeps id, sku, cancel flag; Amazon's Receipt also has product type, dates.
 */
class Receipt(val receiptId: String, val sku: String, val isCanceled: Boolean)

class PurchaseResponse(val requestId: RequestId, val requestStatus: RequestStatus, val receipt: Receipt?) {
    enum class RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }
}

class PurchaseUpdatesResponse(val requestId: RequestId, val requestStatus: RequestStatus, val receipts: List<Receipt>) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}
