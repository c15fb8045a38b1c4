/*
 * Elapsed-time checks on the monotonic since-boot clock, with a base that can be reset to now or
 * to zero.
 */
package kr.co.sysavan.sscore

import android.os.SystemClock

/**
 * Measures time since a base moment. Without startNow the base is zero, so the first isElapsed
 * check passes.
 */
class SSTimeLapseChecker(startNow: Boolean = false) {
    @Volatile
    private var baseMillis = if (startNow) SystemClock.elapsedRealtime() else 0L

    fun getElapsedMillis() = SystemClock.elapsedRealtime() - baseMillis

    /**
     * Strict test: with the base 3000 ms ago, isElapsed(2.5f) is true and isElapsed(3f) is false.
     */
    fun isElapsed(seconds: Float) = baseMillis == 0L || getElapsedMillis() > seconds * 1000

    fun resetByNow() {
        baseMillis = SystemClock.elapsedRealtime()
    }

    fun resetByZero() {
        baseMillis = 0L
    }
}
