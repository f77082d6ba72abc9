/*
 * Pairs a future that completes a session with a flag that finish sets.
 */
package sessions

import java.util.concurrent.CompletableFuture

class PendingSession {
    val completer = CompletableFuture<Any?>()
    var isFinished = false

    fun finish() {
        isFinished = true
    }
}
