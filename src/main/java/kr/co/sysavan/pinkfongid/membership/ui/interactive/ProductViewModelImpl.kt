/*
 * Drives the membership page. It loads products, notices and popups through the use case, marks
 * the products the owned virtual SKUs cover, and turns taps, purchases and restores into LiveData
 * and one-shot events. Each operation runs in viewModelScope, with progress shown around the
 * use-case call. applyOwned alone rebuilds productList, isPurchased and isSubscribed, so page
 * loads, purchases and syncs update them the same way. refreshAndPurchase chains a reload with the
 * tap check.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.IntroducePopup
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.ui.SingleLiveEvent
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.sscore.SSNetworkState
import kr.co.sysavan.sscore.SSShared

/** The membership page's state: products with their owned state, notices, popups and purchases. */
class ProductViewModelImpl(
    private val useCase: ProductUseCase,
    private val caseHandler: ProductCaseHandler
) : ProductViewModel<Product.Interactive>() {
    val productList = MutableLiveData<List<ProductBundle>>()
    val noticeList = MutableLiveData<List<Notice>>()
    val introducePopups = MutableLiveData<List<IntroducePopup>>()
    val exposedProductIds = MutableLiveData<MutableSet<String>>(mutableSetOf())
    /**
     * True whenever any virtual SKU is owned, even one that no listed product includes.
     */
    val isPurchased = MutableLiveData(false)
    /**
     * True when an owned product has a subscription period.
     */
    val isSubscribed = MutableLiveData(false)
    val patchError = SingleLiveEvent<State>()
    val purchase = SingleLiveEvent<Product.Interactive>()
    val showLoginPopupAfterPurchase = SingleLiveEvent<Boolean>()
    val showLoginPopupForBenefit = SingleLiveEvent<Boolean>()

    /** Sent with the next product request: the server then lists its pre-live products. */
    var isPreLiveMode = false
    val rgToken get() = useCase.rgToken

    /**
     * Read afresh on each use, so it reflects a login that just finished.
     */
    private val isLoggedIn get() = MembershipManager.getPinkfongId().isLoggedIn()

    fun refreshPage() {
        viewModelScope.launch { loadPage() }
    }

    private suspend fun loadPage(): List<ProductBundle>? {
        // Offline, the load stops before the progress flag is raised.
        if (!SSNetworkState.isNetworkConnected()) {
            patchError.value = State.NotConnectedToInternet
            return null
        }
        val result = withProgress { useCase.loadPage(isPreLiveMode) }
        if (result is Result.Error) {
            patchError.value = result.state
            // A null return tells refreshAndPurchase that the failure was already reported.
            return null
        }
        // Only Error returned above, so the result is a Success here.
        val page = (result as Result.Success).data
        noticeList.value = page.notices
        introducePopups.value = page.popups
        return applyOwned(page.ownedVSKUs, page.products)
    }

    /** Marks each product whose virtual SKUs are all owned. */
    private fun applyOwned(
        ownedVSKUs: List<String>,
        products: List<Product.Interactive> = productList.value.orEmpty().map { it.product }
    ): List<ProductBundle> {
        // A product counts as owned only when it has virtual SKUs and all of them are owned. vSkus
        // [a, b] with owned [a] is not owned, and with owned [a, b, c] it is. Empty vSkus never
        // count, though containsAll alone would pass them.
        val list = products.map { ProductBundle(it, it.vSkus.isNotEmpty() && ownedVSKUs.containsAll(it.vSkus)) }
        productList.value = list
        isPurchased.value = ownedVSKUs.isNotEmpty()
        isSubscribed.value = list.any { it.isOwned && !it.product.subscriptionPeriod.isNullOrEmpty() }
        return list
    }

    fun purchaseWithCheck(bundle: ProductBundle, list: List<ProductBundle>) {
        when (caseHandler.handle(bundle, list, isLoggedIn)) {
            ProductCaseHandler.Case.Purchasable -> purchasableDialog.value = bundle.product
            ProductCaseHandler.Case.UnPurchasable -> unPurchasableDialog.value = bundle.product
            ProductCaseHandler.Case.Purchase -> purchase.value = bundle.product
        }
    }

    override fun purchase(request: PurchaseRequest) {
        viewModelScope.launch {
            when (val result = withProgress { useCase.purchase(request) }) {
                is Result.Success -> {
                    // The default product list is reused, so ownership updates without reloading
                    // the page.
                    applyOwned(result.data)
                    resMessage.value = R.string.membership_purchase_done
                    // Signed out, the activity is asked to offer sign-in after the purchase.
                    if (!isLoggedIn) showLoginPopupAfterPurchase.value = true
                }
                is Result.Error ->
                    if (result.state == State.RetryOver) retryOver.value = Unit else error.value = result.state
            }
        }
    }

    /** Restores the store's purchases; a restored purchase while signed out offers sign-in. */
    override fun sync() {
        viewModelScope.launch {
            when (val result = withProgress { useCase.sync() }) {
                is Result.Success -> {
                    applyOwned(result.data)
                    // An empty result shows the nothing-to-restore message. Otherwise the count of
                    // owned virtual SKUs, not of store purchases, fills the restored message: 3
                    // SKUs give 3.
                    if (result.data.isEmpty()) {
                        resMessage.value = R.string.membership_restore_nothing
                    } else {
                        message.value = SSShared.appctx.getString(R.string.membership_restored, result.data.size)
                        if (!isLoggedIn) showLoginPopupForBenefit.value = true
                    }
                }
                is Result.Error -> if (result.state == State.RetryOver) retryOver.value = Unit
                else restoreError.value = result.state to R.string.membership_restore_failed
            }
        }
    }

    /** Reloads the page (now with the user's purchases) and buys the product whose store item is [productId]. */
    override fun refreshAndPurchase(productId: String) {
        viewModelScope.launch {
            // A failed load has already set patchError, so nothing more is shown.
            val list = loadPage() ?: return@launch
            // The product is matched by its in-app store id and checked against the freshly loaded
            // list, so ownership reflects the signed-in account. No match shows the
            // item-unavailable message.
            list.find { it.product.inApp?.product == productId }?.let { purchaseWithCheck(it, list) }
                ?: run { resMessage.value = R.string.membership_item_unavailable }
        }
    }

    private suspend fun <V> withProgress(block: suspend () -> V): V {
        progress.value = true
        // progress returns to false once block returns, before its value is handed back.
        return block().also { progress.value = false }
    }
}

/** Starts [purchaseRequest] on the view model of [fragment]'s activity, once the parental gate is passed. */
internal fun purchaseAfterKidsLock(fragment: Fragment, purchaseRequest: PurchaseRequest) {
    // No factory is given, so this relies on the activity having already created the view model
    // through ProductViewModelFactory. The provider then returns that same instance.
    ViewModelProvider(fragment.requireActivity())[ProductViewModelImpl::class.java].purchase(purchaseRequest)
}
