/*
 * Reports the device's navigation bar style and stores image-picker results in shared preferences.
 * Detection reads the secure setting first and falls back to the framework resource only when that
 * read throws. Both sources map 0, 1 and 2 to the same three labels. The picker methods write to
 * and wipe the same preference file, so clearPickerPreferences removes everything savePickerResult
 * stored.
 */
package app.integrity

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.provider.Settings

class NavigationBarHelper(val context: Context) {
    constructor(activity: Activity) : this(activity as Context)

    fun detectNavigationBarType(): String {
        return try {
            // When the key is absent, the default -1 is returned, so a missing setting yields
            // "not-found" rather than an exception.
            val navigationMode = Settings.Secure.getInt(
                context.contentResolver,
                "navigation_mode",
                -1
            )

            when (navigationMode) {
                0 -> "3-button"
                1 -> "2-button"
                2 -> "gesture"
                -1 -> "not-found"    // Key not found
                else -> "unknown"
            }
        } catch (e: Exception) {
            // Fall back to the system navigation bar interaction mode
            try {
                // getIdentifier returns 0 when the resource does not exist, which the check below
                // turns into "not-found".
                val resources = Resources.getSystem()
                val resourceId = resources.getIdentifier(
                    "config_navBarInteractionMode",
                    "integer",
                    "android"
                )
                if (resourceId > 0) {
                    when (resources.getInteger(resourceId)) {
                        0 -> "3-button"
                        1 -> "2-button"
                        2 -> "gesture"
                        else -> "unknown"
                    }
                } else {
                    "not-found"
                }
            } catch (e: Exception) {
                "not-found"
            }
        }
    }

    /**
     * Null arguments are skipped, so values stored earlier under those keys are kept. Paths are
     * saved as a set, which drops order and duplicates: ["a", "a", "b"] is stored as {a, b}.
     */
    fun savePickerResult(errorCode: String?, errorMessage: String?, paths: ArrayList<String>?) {
        val prefs = context.getSharedPreferences(
            "flutter_image_picker_shared_preference",
            Context.MODE_PRIVATE
        )
        with(prefs.edit()) {
            paths?.let {
                putStringSet(
                    "flutter_image_picker_image_path",
                    HashSet(it)
                )
            }
            errorCode?.let { putString("flutter_image_picker_error_code", it) }
            errorMessage?.let { putString("flutter_image_picker_error_message", it) }
            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            apply()
        }
    }

    fun clearPickerPreferences() {
        context.getSharedPreferences(
            "flutter_image_picker_shared_preference",
            Context.MODE_PRIVATE
        )
            .edit()
            .clear()
            .apply()
    }
}
