/*
 * An empty class whose instances carry nothing but their identity and hash code.
 */
package recording

class AudioSource
