/*
 * Runs the dispatch handler twice under Robolectric. First it reads back a settings file written
 * into the app's files directory. Then it serves as the listener of a store referrer client, and
 * the run prints the preferences left behind and whether the client stays ready.
 */
package app.dispatch

import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.SdkState
import settings.SettingsPaths
import store.StoreReferrerClient
import java.io.File

/**
 * One short use: cached settings (-Dsettings, the file's text) and an install referrer (-Dreferrer).
 */
@RunWith(RobolectricTestRunner::class)
class DispatchExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "com.crashlytics.settings.json").writeText(System.getProperty("settings", """{"cache_duration":3600}"""))
        println("cached settings: " + DispatchHandler(SettingsPaths(app.filesDir)).readCachedSettings())

        // Must run first: getApplicationContext throws IllegalStateException until initialize has
        // been called.
        SdkState.initialize(app)
        val client = StoreReferrerClient(System.getProperty("referrer", "utm_source=facebook_ads"))
        client.startConnection(DispatchHandler(client, null))
        val prefs = app.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE)
        println("referrer preferences: ${prefs.all}; connection open: ${client.isReady}")
    }
}
