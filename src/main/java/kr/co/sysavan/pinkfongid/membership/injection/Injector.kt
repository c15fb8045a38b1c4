/*
 * Supplies the membership page's product use case, and every call builds a new ProductUseCaseImpl.
 */
package kr.co.sysavan.pinkfongid.membership.injection

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCaseImpl

object Injector {
    fun provideProductUseCase(context: Context): ProductUseCase = ProductUseCaseImpl()
}
