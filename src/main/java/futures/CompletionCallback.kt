/*
 * A callback with one method for a result and one for a failure.
 */
package futures

interface CompletionCallback {
    fun onSuccess(result: Any?)

    fun onFailed(t: Throwable?)
}
