/*
 * Pairs a result error handler with a reply error handler, and defines a Runnable that calls one
 * handler with one exception when run.
 */
package channels

class ChannelBridge(val resultHandler: (Exception) -> Unit, val replyHandler: (Exception) -> Unit)

/**
 * Hands the exception to its handler when run.
 */
class ErrorTask(@JvmField val kind: Int, val handler: (Exception) -> Unit, val exception: Exception) : Runnable {
    override fun run() {
        handler(exception)
    }
}
