package kr.co.sysavan.pinkfongid.membership.usecase

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest

internal class ProductUseCaseImpl(private val context: Context) : ProductUseCase {
    override suspend fun loadPage(preLive: Boolean): Result<ProductPage> = TODO()
    override suspend fun sync(): Result<List<String>> = TODO()
    override suspend fun purchase(request: PurchaseRequest): Result<List<String>> = TODO()
    override val rgToken: String? get() = TODO()
}
