/*
 * The contract between the product view model and the data layer: suspend calls return Result
 * values whose Error carries a State. purchase and sync both give the owned virtual SKUs, which
 * the view model uses to refresh ownership without reloading the page.
 */
package kr.co.sysavan.pinkfongid.membership.usecase

import kr.co.sysavan.pinkfongid.membership.data.IntroducePopup
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest

/** What the membership page needs; each call runs the work off the main thread and may be called from it. */
interface ProductUseCase {
    /** The server's products (its pre-live ones when preLive), notices and popups, with the owned virtual SKUs. */
    suspend fun loadPage(preLive: Boolean): Result<ProductPage>

    /** Sends the store's valid purchases to the server: the owned virtual SKUs. */
    suspend fun sync(): Result<List<String>>

    /** Runs the store's purchase flow, registers a purchase that passes the signature check and syncs. */
    suspend fun purchase(request: PurchaseRequest): Result<List<String>>

    /** The server's rg token from the last sync. */
    val rgToken: String?
}

/**
 * One page load's data; ownedVSKUs decides which products the view model marks as owned.
 */
data class ProductPage(
    val products: List<Product.Interactive>,
    val notices: List<Notice>,
    val popups: List<IntroducePopup>,
    val ownedVSKUs: List<String>,
)
