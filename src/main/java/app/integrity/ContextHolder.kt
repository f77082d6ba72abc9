/*
 * Holds a Context that the plugin uses for classic integrity requests.
 */
package app.integrity

import android.content.Context

class ContextHolder(val context: Context)
