/*
 * One observe method per ProductViewModel event; ActivityLiveDataDelegate just forwards each call
 * to the helper.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

internal interface MembershipActivityLiveDataHelper {
    fun observeMessage()
    fun observeResMessage()
    fun observeRestoreError()
    fun observeRetry()
    fun observeError()
    fun observePurchasableDialog()
    fun observeUnPurchasableDialog()
}

internal class ActivityLiveDataDelegate(helper: MembershipActivityLiveDataHelper) :
    MembershipActivityLiveDataHelper by helper
