/*
 * An interface whose single method flushes a pending session.
 */
package io.flutter.view

/**
 * A pending session that can be flushed.
 */
interface SessionFlusher {
    fun flushSession()
}
