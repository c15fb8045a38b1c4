package kr.co.sysavan.pinkfongid.membership_google

object Security {
    /** The app's Google Play licence key (base64 X.509), set by the host before MembershipManager.init. */
    @JvmField
    var BASE_64_ENCODED_PUBLIC_KEY: String? = null
}
