package kr.co.sysavan.pinkfongid.membership.ui.delegate

import androidx.fragment.app.FragmentActivity
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.ui.dialog.DialogParams
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn

/** A failed restore shows [resCode] as its message and offers to restore again. */
internal fun FragmentActivity.restoreErrorParams(viewModel: ProductViewModel<*>, resCode: Int) =
    DialogParams(resCode, R.string.membership_retry) { viewModel.sync() }

/** A failed purchase or sync offers a sync, which registers what the store holds. */
internal fun FragmentActivity.errorParams(viewModel: ProductViewModel<*>) =
    DialogParams(button = R.string.membership_retry) { viewModel.sync() }

/** An owned product offers sign-in while signed out, so the purchase shows up on this account. */
internal fun FragmentActivity.unPurchasableParams(viewModel: ProductViewModel<*>) =
    if (MembershipManager.getPinkfongId().isLoggedIn()) null
    else DialogParams(button = R.string.membership_login) { viewModel.login(this, RequestCode.Login.code) }
