/*
 * Unit-tests ProductCaseHandlerImpl, which decides what tapping a product should lead to, given
 * the whole product list and the login state. bundle builds an Interactive product that uses its
 * id for most fields, with a subscription period (null for the song pack) and an owned flag.
 * Owning any subscription makes every subscription unpurchasable. A non-subscription goes straight
 * to Purchase when logged in and to Purchasable otherwise. With no subscription owned, the year
 * plan becomes Purchasable again.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler.Case
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductCaseHandlerImpl
import org.junit.Assert.assertEquals
import org.junit.Test

class ProductCaseHandlerTest {
    private fun bundle(id: String, period: String?, owned: Boolean) =
        ProductBundle(Product.Interactive(id, id, null, period, Product.InApp(id, "subs"), listOf(id)), owned)

    @Test
    fun ownedAndSecondSubscriptionsAreUnpurchasableElseLoginDecides() {
        val handler = ProductCaseHandlerImpl()
        val month = bundle("month", "P1M", true)
        val year = bundle("year", "P1Y", false)
        val songs = bundle("songs", null, false)
        val list = listOf(month, year, songs)
        assertEquals(Case.UnPurchasable, handler.handle(month, list, true))
        assertEquals(Case.UnPurchasable, handler.handle(year, list, true))
        assertEquals(Case.Purchase, handler.handle(songs, list, true))
        assertEquals(Case.Purchasable, handler.handle(songs, list, false))
        assertEquals(Case.Purchasable, handler.handle(year, listOf(year.copy(isOwned = false), songs), false))
    }
}
