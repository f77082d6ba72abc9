/*
 * A callback interface that receives a single integer code on each call.
 */
package menus

interface PresenterCallback {
    fun onCode(code: Int)
}
