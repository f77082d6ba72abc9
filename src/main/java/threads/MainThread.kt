/*
 * Posts a Runnable to run later on the Android main looper.
 */
package threads

import android.os.Handler
import android.os.Looper

object MainThread {
    fun post(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
