/*
 * Forwards debug messages, and warnings with an optional throwable, to Android's Log.
 */
package logging

import android.util.Log

object CameraLog {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun warn(tag: String, message: String, t: Throwable?) {
        Log.w(tag, message, t)
    }
}
