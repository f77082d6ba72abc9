package app.integrity

import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IntegrityPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
    private val plugin = IntegrityPlugin().apply { onAttachedToEngine(binding) }

    @Test
    fun navigationBarTypeFollowsTheSecureSetting() {
        assertEquals("not-found", messenger.call("getNavigationBarType").value)
        for ((mode, type) in listOf(0 to "3-button", 1 to "2-button", 2 to "gesture", 7 to "unknown")) {
            Settings.Secure.putInt(app.contentResolver, "navigation_mode", mode)
            assertEquals(type, messenger.call("getNavigationBarType").value)
        }
    }
}
