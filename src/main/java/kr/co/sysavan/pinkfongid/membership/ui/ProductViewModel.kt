/*
 * Base of the membership view models. Every event the activity reacts to is a SingleLiveEvent, so
 * it fires once per set, while progress is plain LiveData that replays its last value. Subclasses
 * supply purchase, sync and refreshAndPurchase, and login and loginAndPurchase are shared.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest

/** What the membership activity observes: messages, dialogs and progress. */
abstract class ProductViewModel<T : Product> : ViewModel() {
    /**
     * message carries ready text, and resMessage carries a string resource id.
     */
    val message = SingleLiveEvent<String>()
    val resMessage = SingleLiveEvent<Int>()

    /** A failed restore: its state and the message to show. */
    val restoreError = SingleLiveEvent<Pair<State, Int>>()
    val retryOver = SingleLiveEvent<Unit>()
    val error = SingleLiveEvent<State>()
    val purchasableDialog = SingleLiveEvent<T>()
    val unPurchasableDialog = SingleLiveEvent<T>()

    /** A product to buy once login succeeds. */
    val purchaseAfterLogin = SingleLiveEvent<Product.Interactive>()
    val progress = MutableLiveData(false)

    abstract fun purchase(request: PurchaseRequest)
    abstract fun sync()
    abstract fun refreshAndPurchase(productId: String)

    /**
     * Only interactive products are queued for after login; any other kind is ignored.
     */
    fun loginAndPurchase(product: Product) {
        (product as? Product.Interactive)?.let { purchaseAfterLogin.value = it }
    }

    fun login(activity: Activity, requestCode: Int) {
        // The login result returns to the activity's onActivityResult under requestCode.
        activity.startActivityForResult(
            MembershipManager.getPinkfongId().getIntentToLoginWithActivityForResult(false), requestCode
        )
    }
}
