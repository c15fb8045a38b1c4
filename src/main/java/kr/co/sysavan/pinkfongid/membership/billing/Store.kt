/*
 * Describes what a billing backend gives the membership sync. It returns owned or newly bought
 * purchases as sku and token pairs, or an Error carrying the State that stopped it.
 */
package kr.co.sysavan.pinkfongid.membership.billing

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest

/** A store purchase as the membership server takes it; token is the store's purchase token or receipt id. */
internal class StorePurchase(val sku: String, val token: String)

internal interface Store {
    /** The owned purchases that pass the store's check. */
    suspend fun purchases(): Result<List<StorePurchase>>

    /** Runs the purchase flow: the new purchases that pass the check. */
    suspend fun purchase(request: PurchaseRequest): Result<List<StorePurchase>>
}
