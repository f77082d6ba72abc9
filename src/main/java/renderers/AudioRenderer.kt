/*
 * Carries an event dispatcher made of an optional Handler and an error listener. It also defines a
 * Runnable whose run calls that listener with its error, and does nothing for any kind other than
 * 8.
 */
package renderers

import android.os.Handler

class AudioRenderer(val eventDispatcher: EventDispatcher) {

    class EventDispatcher(val handler: Handler?, val listener: (Exception?) -> Unit)
}

/**
 * Kind 8 hands the audio sink error to the dispatcher's listener.
 */
class DispatchTask(
    val dispatcher: AudioRenderer.EventDispatcher,
    val error: Exception?,
    @JvmField val kind: Int
) : Runnable {
    override fun run() {
        if (kind == 8) {
            dispatcher.listener(error)
        }
    }
}
