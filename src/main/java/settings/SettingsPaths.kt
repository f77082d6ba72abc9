/*
 * Holds the directory in which the settings cache file is read.
 */
package settings

import java.io.File

class SettingsPaths(val filesDir: File)
