/*
 * Describes a store purchase to start, with one subtype per market and factories that derive it
 * from a membership Product.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.Product

/** A store purchase to start: sku is the store's item id. */
sealed class PurchaseRequest(val sku: String) {
    /**
     * Open so that Subs can subclass it with the type fixed.
     */
    open class Google(val activity: Activity, sku: String, val type: String) : PurchaseRequest(sku) {
        class Subs(activity: Activity, sku: String) : Google(activity, sku, "subs")

        companion object {
            @JvmStatic
            fun create(activity: Activity, product: Product) =
                (product as? Product.Interactive)?.inApp?.let { Google(activity, it.product, it.type) }
        }
    }

    class Amazon(sku: String) : PurchaseRequest(sku) {
        companion object {
            @JvmStatic
            fun create(product: Product) = (product as? Product.Interactive)?.inApp?.let { Amazon(it.product) }
        }
    }
}
