/*
 * A one-shot guard whose atomic compare-and-set lets only one caller, even among racing threads,
 * run its block.
 */
package kr.co.sysavan.sscore

import java.util.concurrent.atomic.AtomicBoolean

class SSInitializeFlag {
    private val initialized = AtomicBoolean(false)

    /**
     * Runs block on the first call only.
     */
    fun initializeOnce(block: () -> Unit) {
        if (initialized.compareAndSet(false, true)) block()
    }
}
