/*
 * The product screen's shared types: a product with its owned flag, the tap-decision interface,
 * and the factory that builds ProductViewModelImpl from a use case and a handler.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductViewModelImpl
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase

/** A product of the page and whether the user owns it. */
data class ProductBundle(val product: Product.Interactive, val isOwned: Boolean)

/** Decides what a tap on a product leads to. */
interface ProductCaseHandler {
    /**
     * Purchasable and UnPurchasable lead to dialogs, and Purchase starts buying at once.
     */
    enum class Case { Purchasable, UnPurchasable, Purchase }

    fun handle(bundle: ProductBundle, list: List<ProductBundle>, isLoggedIn: Boolean): Case
}

class ProductViewModelFactory(
    private val useCase: ProductUseCase,
    private val caseHandler: ProductCaseHandler
) : ViewModelProvider.Factory {
    /**
     * Whatever class is asked for, a ProductViewModelImpl comes back, so the cast holds only for
     * that class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ProductViewModelImpl(useCase, caseHandler) as T
}
