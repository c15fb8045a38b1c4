/*
 * Reasons a membership call can fail, each with a numeric code: 1 to 7 for fixed reasons, or the
 * HTTP status itself for server replies.
 */
package kr.co.sysavan.pinkfongid.membership.data

sealed class State(val code: Int) {
    /**
     * HTTP statuses start at 100, so these codes never clash with an Http state's code.
     */
    data object RetryOver : State(1)
    data object UnknownError : State(2)
    data object InvalidItem : State(3)
    data object GoogleBillingUnavailable : State(4)
    data object AmazonBillingFailed : State(5)
    data object PurchaseUserCanceled : State(6)
    data object NotConnectedToInternet : State(7)

    /** The membership server answered with this HTTP status. */
    data class Http(val status: Int) : State(status)

    val isHttpError get() = this is Http
}
