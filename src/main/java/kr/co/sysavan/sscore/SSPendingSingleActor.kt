/*
 * Debounces coroutine work per integer key on a scope the caller supplies.
 */
package kr.co.sysavan.sscore

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs a block after a delay; a later launch with the same key replaces the one still waiting.
 */
class SSPendingSingleActor(private val scope: CoroutineScope) {
    private val pending = mutableMapOf<Int, Job>()

    fun launch(delayMillis: Long, key: Int, context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
        synchronized(pending) {
            // Cancels the earlier job for the key, whether in its delay or its block; finished
            // jobs left in the map ignore cancel.
            pending[key]?.cancel()
            scope.launch(context) {
                delay(delayMillis)
                block()
            }.also { pending[key] = it }
        }
}
