/*
 * Data types for the membership page: products with their store items and the virtual SKUs they
 * grant, notices, and an intro popup.
 */
package kr.co.sysavan.pinkfongid.membership.data

/**
 * Sealed, so a when over Product only has Interactive and InApp to cover.
 */
sealed class Product {
    /** A product of the membership page; inApp is its store item, when it has one. */
    data class Interactive(
        val productId: String,
        val name: String,
        val price: String?,
        val subscriptionPeriod: String?,
        val inApp: InApp?,
        val vSkus: List<String>,
    ) : Product()

    /** type is the store's item type: "subs" or "inapp". */
    data class InApp(val product: String, val type: String)
}

data class Notice(val id: Long, val title: String)

data class IntroducePopup(val title: String)
