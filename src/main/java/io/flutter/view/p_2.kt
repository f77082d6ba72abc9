package io.flutter.view

/**
 * A pending session that can be flushed.
 */
interface p_2 {
    fun flushSession()
}
