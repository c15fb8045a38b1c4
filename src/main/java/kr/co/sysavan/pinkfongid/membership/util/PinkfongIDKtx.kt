/*
 * Signed in, for the membership code, means the PinkfongID is authorized.
 */
package kr.co.sysavan.pinkfongid.membership.util

import kr.co.sysavan.pinkfongid.PinkfongID

fun PinkfongID.isLoggedIn() = isAuthorized()
