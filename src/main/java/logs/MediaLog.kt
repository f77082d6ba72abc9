/*
 * Forwards error messages with an optional throwable to Android's Log.e.
 */
package logs

import android.util.Log

object MediaLog {
    fun error(tag: String, message: String, t: Throwable?) {
        Log.e(tag, message, t)
    }
}
