/*
 * A listener interface with one no-argument callback for the idle event.
 */
package widgets

interface ScrollListener {
    fun onIdle()
}
