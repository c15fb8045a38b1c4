/*
 * Names the store markets and keeps the one in use in a mutable static field.
 */
package kr.co.sysavan.pinkfongid.membership.data;

/** The store in use, set by MembershipManager.init; Java so Kotlin reads both Market.current and Market.getCurrent(). */
public enum Market {
    GOOGLE_PLAY, AMAZON;

    /**
     * GOOGLE_PLAY until MembershipManager.init sets it; as a public field it can be overwritten
     * from anywhere.
     */
    public static Market current = GOOGLE_PLAY;

    public static Market getCurrent() {
        return current;
    }
}
