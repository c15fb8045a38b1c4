/*
 * Polls every 10 ms and throws IllegalStateException with the message timed out once 10 seconds
 * pass without the condition holding.
 */
package kr.co.sysavan

import org.robolectric.shadows.ShadowLooper

/** Runs the main looper until [condition] holds, for work that other threads finish. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}
