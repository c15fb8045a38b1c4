/*
 * Counts quick taps in the instance's own state until enough arrive in a row.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.os.SystemClock

/** Grants access after [count] taps, each within [intervalMillis] of the one before. */
class FragmentAccessor(private val count: Int = 10, private val intervalMillis: Long = 500) {
    private var taps = 0
    private var lastTapTime = 0L

    fun attemptAccess(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // With the defaults, taps at 0, 400 and 800 ms count 1, 2 and 3, and a tap at 1400 ms
        // comes 600 ms late and restarts at 1.
        taps = if (taps > 0 && now - lastTapTime <= intervalMillis) taps + 1 else 1
        lastTapTime = now
        if (taps < count) return false
        taps = 0
        return true
    }
}
