/*
 * A suspending collector that receives values, and a source that runs against a collector.
 */
package streams

interface StreamCollector {
    suspend fun emit(value: Any?)
}

interface StreamSource {
    suspend fun runSuspend(collector: StreamCollector)
}
