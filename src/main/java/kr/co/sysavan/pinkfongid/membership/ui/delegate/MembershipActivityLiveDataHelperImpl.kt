/*
 * Binds the `ProductViewModel` LiveData streams to feedback in one activity. Each `observe` method
 * registers an observer tied to the activity's lifecycle. Plain messages become toasts, and error,
 * restore and retry states open dialogs through `StateDialogFactory`. A choice made in the
 * purchasable dialog either builds a market-specific purchase request that runs behind a
 * `KidsLock` gate, or hands the product to the view model's login-and-purchase path. A stream
 * gives feedback only after its `observe` method is called, and calling one twice adds a second
 * observer.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import androidx.fragment.app.FragmentActivity

import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.ui.dialog.PurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.StateDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.UnPurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

internal class MembershipActivityLiveDataHelperImpl<T : Product>(
    private val activity: FragmentActivity,
    private val viewModel: ProductViewModel<T>
) :
    MembershipActivityLiveDataHelper {
    /**
     * Emitted messages are treated as non-null; a null value makes `!!` throw inside the observer.
     */
    override fun observeMessage() {
        viewModel.message.observe(activity) { msg ->
            toast(activity, msg!!)
        }
    }

    override fun observeResMessage() {
        viewModel.resMessage.observe(activity) { msg ->
            toast(activity, msg!!)
        }
    }

    override fun observeRestoreError() {
        // Each emission is a pair of state and resource code; the code is passed to
        // `restoreErrorParams` to build the dialog content.
        viewModel.restoreError.observe(activity) { (state, resCode) ->
            StateDialogFactory.show(
                StateDialogFactory.Params(
                    activity,
                    state,
                    activity.restoreErrorParams(viewModel, resCode)
                )
            )
        }
    }

    override fun observeRetry() {
        // Any emission shows the `RetryOver` dialog; the emitted value itself is unused.
        viewModel.retryOver.observe(activity) {
            StateDialogFactory.show(
                StateDialogFactory.Params(
                    activity,
                    State.RetryOver
                )
            )
        }
    }

    override fun observeError() {
        viewModel.error.observe(activity) { state ->
            val shouldOpenStateDialog = state.isHttpError || state == State.UnknownError
            if (shouldOpenStateDialog) {
                StateDialogFactory.show(
                    StateDialogFactory.Params(
                        activity,
                        state!!,
                        activity.errorParams(viewModel)
                    )
                )
                return@observe
            }

            //Logic error

            if (state == State.InvalidItem)
                toast(activity, getString(activity, R.string.membership_item_unavailable))
            else if (state == State.GoogleBillingUnavailable)
                toast(activity, getString(activity, R.string.membership_googleplay_disconnected))
            else if (state == State.AmazonBillingFailed)
                toast(activity, getString(activity, R.string.amazon_billing_failed))
            else if (state == State.PurchaseUserCanceled)
                // A user cancel ends without feedback. Any state not listed falls to a generic
                // toast, which in test mode names the state instead.
                return@observe
            else
                toast(
                    activity,
                    if (MembershipManager.isTest) "Handle purchase Error $state" else getString(
                        activity,
                        R.string.membership_unknown_error
                    )
                )
        }
    }

    override fun observePurchasableDialog() {
        viewModel.purchasableDialog.observe(activity) { product ->
            PurchasableDialogFactory.show(
                PurchasableDialogFactory.Params(activity, product!!) { data ->
                    when (data.case) {
                        // `Purchase` buys directly and `LoginWhenPurchase` goes through login
                        // first; any other dialog case does nothing.
                        PurchasableDialogFactory.Case.Purchase -> handlePurchase(data.product)
                        PurchasableDialogFactory.Case.LoginWhenPurchase -> handlePurchaseWithLogin(
                            data.product
                        )
                        else -> Unit
                    }
                }
            )
        }
    }

    private fun handlePurchase(product: Product?) {
        product?.let {
            // Google Play requests need the activity, while Amazon needs only the product. A null
            // result from `create` is handled by the toast further down.
            val request = when (Market.getCurrent()) {
                Market.GOOGLE_PLAY -> PurchaseRequest.Google.create(activity, product)
                Market.AMAZON -> PurchaseRequest.Amazon.create(product)
                else -> TODO()
            }
            // A null request shows the generic unknown-error toast.
            request?.let {
                // Parental gate before starting the purchase
                KidsLock(activity, {
                    // The purchase is started only from the callback given to `KidsLock`, not
                    // directly.
                    viewModel.purchase(request)
                }).show()
            } ?: kotlin.run {
                toast(activity, R.string.membership_unknown_error)
            }
        } ?: kotlin.run {
            // A null product shows a generic error, or a descriptive text in test mode.
            toast(
                activity,
                if (MembershipManager.isTest) "Product Null When Purchase" else getString(
                    activity,
                    R.string.membership_unknown_error
                )
            )
        }
    }

    private fun handlePurchaseWithLogin(product: Product?) {
        product?.let {
            // A non-null product goes to the view model, which owns the login-then-purchase flow.
            viewModel.loginAndPurchase(it)
        } ?: kotlin.run {
            toast(
                activity,
                if (MembershipManager.isTest) "Product Null When Purchase" else getString(
                    activity,
                    R.string.membership_unknown_error
                )
            )
        }
    }

    override fun observeUnPurchasableDialog() {
        // The dialog content comes from `unPurchasableParams`, and a null product makes `!!`
        // throw.
        viewModel.unPurchasableDialog.observe(activity) { product ->
            UnPurchasableDialogFactory.show(
                UnPurchasableDialogFactory.Params(
                    activity,
                    product!!,
                    activity.unPurchasableParams(viewModel)
                )
            )
        }
    }
}
