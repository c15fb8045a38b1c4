/*
 * Distinct request codes the membership screens use to tell their activity results apart.
 */
package kr.co.sysavan.pinkfongid.membership.util

enum class RequestCode(val code: Int) {
    Login(0x5101),
    LoginAndPurchase(0x5102)
}
