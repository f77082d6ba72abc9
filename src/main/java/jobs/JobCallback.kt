/*
 * A callback interface that receives a single integer status on each call.
 */
package jobs

interface JobCallback {
    fun onStatus(status: Int)
}
