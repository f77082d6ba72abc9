/*
 * Keeps the application context passed to initialize; getApplicationContext throws
 * IllegalStateException until initialize has run once.
 */
package sdk

import android.content.Context

object SdkState {
    private var applicationContext: Context? = null

    fun initialize(context: Context) {
        applicationContext = context.applicationContext
    }

    fun getApplicationContext(): Context =
        applicationContext ?: throw IllegalStateException("SdkState.initialize has not been called")
}
