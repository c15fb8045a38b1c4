/*
 * Connects login activity results to the product view model. `init` observes `purchaseAfterLogin`,
 * remembers the requested in-app product and starts login with the `LoginAndPurchase` request
 * code. When the activity result comes back, `performActivityResult` routes it by request code. A
 * successful plain login syncs; a successful login-and-purchase resumes buying the remembered
 * product, or syncs if none was stored. Failures other than a user cancel show the user-facing
 * error as a toast.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.app.Activity
import android.content.Intent

import androidx.fragment.app.FragmentActivity

import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.pinkfongid.membership.util.toast

internal class ActivityResultHelperImpl(
    private val viewModel: ProductViewModel<*>
) :
    ActivityResultHelper {
    override var productForLoginAfterPurchase: String? = null

    override fun init(activity: FragmentActivity) {
        viewModel.purchaseAfterLogin.observe(activity) {
            // The product is stored before login starts so `handleLoginAndPurchase` can resume it;
            // a null `inApp` leaves it null, and success then only syncs.
            productForLoginAfterPurchase = it.inApp?.product
            viewModel.login(activity, RequestCode.LoginAndPurchase.code)
        }
    }

    override fun performActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Results with any other request code are ignored.
        when (requestCode) {
            RequestCode.Login.code -> handleLogin(activity, resultCode, data)
            RequestCode.LoginAndPurchase.code -> handleLoginAndPurchase(activity, resultCode, data)
        }
    }

    private fun handleLogin(activity: Activity, resultCode: Int, data: Intent?) {
        val result = PinkfongID.LoginResult.fromOnActivityResult(resultCode, data)
        if (result.isSuccess) {
            viewModel.sync()
        } else if (!result.isAuthCancelled) {
            result.errorMessageForUser?.let { toast(activity, it) }
        }
    }

    private fun handleLoginAndPurchase(activity: Activity, resultCode: Int, data: Intent?) {
        val result = PinkfongID.LoginResult.fromOnActivityResult(resultCode, data)
        if (result.isSuccess) {
            // The `let` block yields Unit after the assignment, so `sync` runs only when no
            // product was stored.
            productForLoginAfterPurchase?.let {
                viewModel.refreshAndPurchase(it)
                // Cleared so a later login-and-purchase result does not buy the same product
                // again.
                productForLoginAfterPurchase = null
            } ?: viewModel.sync()
        } else if (!result.isAuthCancelled) {
            result.errorMessageForUser?.let { toast(activity, it) }
        }
    }
}
