/*
 * Throws a bare NullPointerException when the given value is null.
 */
package checks

object Requirements {
    fun ensurePresent(x: Any?) {
        if (x == null) {
            throw NullPointerException()
        }
    }
}
