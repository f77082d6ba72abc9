/*
 * A listener that receives an integer scale and a float level on each call.
 */
package media

interface PlaybackListener {
    fun onLevel(scale: Int, level: Float)
}
