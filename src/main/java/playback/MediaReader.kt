/*
 * Holds a loader's fatal error and a separate load error; maybeThrowError rethrows only the
 * loader's error.
 */
package playback

import java.io.IOException

class MediaReader(val loader: Loader, var loadError: IOException?) {

    class Loader(var fatalError: IOException?) {
        fun maybeThrowError() {
            fatalError?.let { throw it }
        }
    }
}
