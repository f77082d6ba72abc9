/*
 * Reads a whole stream into a UTF-8 string, and closes a Closeable that may be null, logging an
 * IOException instead of rethrowing it.
 */
package files

import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.io.InputStream

object IoUtils {
    // Reads the whole stream as UTF-8.
    fun readStream(stream: InputStream): String = stream.readBytes().toString(Charsets.UTF_8)

    fun closeOrLog(closeable: Closeable?, message: String) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            Log.e("IoUtils", message, e)
        }
    }
}
