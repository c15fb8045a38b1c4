/*
 * Applies the tap rules in a fixed order: ownership and subscription conflicts first, then login
 * state.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler.Case

/**
 * An owned product, or a subscription while another one is owned, can't be bought. Signed out, the
 * user chooses between buying and signing in first; signed in, the purchase starts.
 */
internal class ProductCaseHandlerImpl : ProductCaseHandler {
    override fun handle(bundle: ProductBundle, list: List<ProductBundle>, isLoggedIn: Boolean) = when {
        bundle.isOwned -> Case.UnPurchasable
        // E.g. with a monthly subscription owned, tapping a yearly one is refused. A product
        // without a subscriptionPeriod moves on to the login check.
        bundle.isSubscription && list.any { it.isOwned && it.isSubscription } -> Case.UnPurchasable
        !isLoggedIn -> Case.Purchasable
        else -> Case.Purchase
    }

    private val ProductBundle.isSubscription get() = !product.subscriptionPeriod.isNullOrEmpty()
}
