/*
 * An interface whose single method raises a stored error as an exception.
 */
package loading

interface ErrorSource {
    /**
     * Throws the pending error, if any.
     */
    fun checkError()
}
