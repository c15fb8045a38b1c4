/*
 * ActivityResultDelegate forwards every ActivityResultHelper member to the given helper. It adds
 * saving and restoring of productForLoginAfterPurchase through the activity's Bundle.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

internal interface ActivityResultHelper {
    var productForLoginAfterPurchase: String?
    fun init(activity: FragmentActivity)
    fun performActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

/** Keeps the product waiting for login across activity recreation. */
internal class ActivityResultDelegate(private val helper: ActivityResultHelper) : ActivityResultHelper by helper {
    fun init(activity: FragmentActivity, savedInstanceState: Bundle?) {
        // The saved product is put back before helper.init runs, so init already sees it. With no
        // saved state the helper's value is left alone.
        savedInstanceState?.getString(KEY_PRODUCT)?.let { helper.productForLoginAfterPurchase = it }
        helper.init(activity)
    }

    fun saveInstanceState(outState: Bundle) {
        outState.putString(KEY_PRODUCT, helper.productForLoginAfterPurchase)
    }

    private companion object {
        const val KEY_PRODUCT = "membership_product_for_login_after_purchase"
    }
}
