/*
 * Implements the use case on MembershipManager. The page comes from its api as JSON and is parsed
 * here, while sync and purchase pass straight through. Every page load also syncs, and takes the
 * owned SKUs from that sync or, if it fails, from MembershipManager's stored list.
 */
package kr.co.sysavan.pinkfongid.membership.usecase

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.IntroducePopup
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.sspush.SSPushPref
import org.json.JSONArray
import org.json.JSONObject

internal class ProductUseCaseImpl : ProductUseCase {
    override suspend fun loadPage(preLive: Boolean): Result<ProductPage> {
        // A failed product request is returned unchanged, before any sync.
        val page = when (val result = MembershipManager.api.products(preLive)) {
            is Result.Success -> result.data
            is Result.Error -> return result
        }
        val owned = (sync() as? Result.Success)?.data ?: MembershipManager.getOwnedVSKUs()
        // A missing required key or wrong type throws inside runCatching and becomes UnknownError.
        // price, subscriptionPeriod and inApp may be absent, but an inApp object must carry
        // product and type.
        return runCatching {
            Result.Success(ProductPage(
                page.getJSONArray("products").map {
                    Product.Interactive(
                        it.getString("productId"), it.getString("name"), it.str("price"), it.str("subscriptionPeriod"),
                        it.optJSONObject("inApp")?.let { a -> Product.InApp(a.getString("product"), a.getString("type")) },
                        it.getJSONArray("vSkus").let { a -> (0 until a.length()).map { i -> a.getString(i) } },
                    )
                },
                page.getJSONArray("notices").map { Notice(it.getLong("id"), it.getString("title")) },
                page.getJSONArray("popups").map { IntroducePopup(it.getString("title")) },
                owned,
            ))
        }.getOrDefault(Result.Error(State.UnknownError))
    }

    override suspend fun sync() = MembershipManager.sync(emptyList())

    override suspend fun purchase(request: PurchaseRequest) = MembershipManager.purchase(request)

    /**
     * An empty stored token reads as null.
     */
    override val rgToken get() = SSPushPref.membershipRgToken.get("").ifEmpty { null }

    private fun <T> JSONArray.map(block: (JSONObject) -> T) = (0 until length()).map { block(getJSONObject(it)) }

    /**
     * isNull is true for a missing key and for JSON null, so both give null. Other values come
     * back in string form.
     */
    private fun JSONObject.str(name: String) = if (isNull(name)) null else optString(name)
}
