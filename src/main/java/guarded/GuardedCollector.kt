/*
 * Wraps a collector so that emit forwards only while the wrapper is not released and only when
 * called from the same coroutine context. Once releaseIntercepted has run, every later emit throws
 * IllegalStateException.
 */
package guarded

import streams.StreamCollector
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Forwards emissions only from [context] and only until [releaseIntercepted] is called.
 */
class GuardedCollector(val collector: StreamCollector, val context: CoroutineContext) : StreamCollector {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Emission after the block has finished" }
        check(coroutineContext == context) { "Emission from another coroutine context" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
