/*
 * Throws a bare IllegalArgumentException when the given condition is false.
 */
package validation

object Checks {
    fun checkArgument(b: Boolean) {
        if (!b) {
            throw IllegalArgumentException()
        }
    }
}
