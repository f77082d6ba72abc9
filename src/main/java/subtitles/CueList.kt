/*
 * Declares a cue type, a seek lookup, an offset for each seek point, and the items at a requested
 * time.
 */
package subtitles

/**
 * A list of cues that can be sought by time.
 */
interface CueList {
    val type: Int

    fun seekResult(delta: Long): Int

    fun getOffset(seekPoint: Int): Long

    fun getItems(requested: Long): List<*>?
}
