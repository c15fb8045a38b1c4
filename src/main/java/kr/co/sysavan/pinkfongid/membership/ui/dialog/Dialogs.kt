/*
 * Builds the membership AlertDialogs. The shared dialog helper shows the default message or the
 * override from DialogParams, plus a Cancel button that only closes. The state and unpurchasable
 * factories choose the message. The purchasable factory reports the user's choice as a Data
 * through its callback.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.app.Activity
import android.app.AlertDialog
import androidx.annotation.StringRes
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State

/** A dialog's message (when it replaces the default one) and its positive button. */
internal class DialogParams(
    @StringRes val message: Int? = null,
    @StringRes val button: Int? = null,
    val onClick: () -> Unit = {}
)

private fun Activity.dialog(message: String, params: DialogParams?): AlertDialog.Builder =
    AlertDialog.Builder(this).setMessage(params?.message?.let { getString(it) } ?: message).apply {
        // No button id means no positive button, so the dialog only informs and offers Cancel.
        params?.button?.let { setPositiveButton(it) { _, _ -> params.onClick() } }
        setNegativeButton(android.R.string.cancel, null)
    }

/**
 * A non-interactive product gets an empty title in the message.
 */
private val Product.title get() = (this as? Product.Interactive)?.name.orEmpty()

internal object PurchasableDialogFactory {
    enum class Case { Purchase, LoginWhenPurchase, Cancel }

    class Data(val case: Case, val product: Product?)

    class Params(val activity: Activity, val product: Product, val callback: (Data) -> Unit)

    // The callback runs only from the three buttons; closing the dialog any other way reports
    // nothing.
    fun show(params: Params): AlertDialog = with(params) {
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.membership_purchasable, product.title))
            .setPositiveButton(R.string.membership_purchase) { _, _ -> callback(Data(Case.Purchase, product)) }
            .setNeutralButton(R.string.membership_login_and_purchase) { _, _ -> callback(Data(Case.LoginWhenPurchase, product)) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> callback(Data(Case.Cancel, product)) }
            .show()
    }
}

internal object StateDialogFactory {
    class Params(val activity: Activity, val state: State, val params: DialogParams? = null)

    fun show(params: Params): AlertDialog = with(params) {
        /**
         * The checks run in order: RetryOver and NotConnectedToInternet come before the HTTP test,
         * and any other state falls to the unknown-error message.
         */
        val message = when {
            state == State.RetryOver -> R.string.membership_retry_over
            state == State.NotConnectedToInternet -> R.string.membership_network_error
            state.isHttpError -> R.string.membership_server_error
            else -> R.string.membership_unknown_error
        }
        /**
         * this.params is the DialogParams inside Params, which may replace the message and add a
         * button.
         */
        activity.dialog(activity.getString(message), this.params).show()
    }
}

internal object UnPurchasableDialogFactory {
    class Params(val activity: Activity, val product: Product, val params: DialogParams? = null)

    fun show(params: Params): AlertDialog = with(params) {
        activity.dialog(activity.getString(R.string.membership_unpurchasable, product.title), this.params).show()
    }
}
