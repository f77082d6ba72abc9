/*
 * Logs each reported throwable and adds its object to a synchronized set, so isCrashing stays true
 * for that object from then on. Membership follows the object's equals and hashCode.
 */
package safety

import android.util.Log
import java.util.Collections

/**
 * Remembers the objects that have crashed, so callers can skip them afterwards.
 */
object CrashGuard {
    private val crashing = Collections.synchronizedSet(HashSet<Any>())

    fun handle(obj: Any, t: Throwable) {
        Log.e("CrashGuard", "Crash in $obj", t)
        crashing.add(obj)
    }

    fun isCrashing(obj: Any): Boolean = crashing.contains(obj)
}
