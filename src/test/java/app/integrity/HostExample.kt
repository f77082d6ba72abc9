/*
 * Attaches the plugin to a messenger, turns the calls property into method calls, and prints each
 * call's answer after sending it.
 */
package app.integrity

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Flutter's part: attaches the plugin, sends each call of -Dcalls and prints its answer.
 * Example: -Dcalls="getNavigationBarType; attestation_standard_prepare gcp=123456789012"
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val messenger = BinaryMessenger()
        IntegrityPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
        // Entries are split on semicolons and blank ones are dropped; each entry is a method name
        // followed by key=value words.
        for (line in System.getProperty("calls", "getNavigationBarType").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(Regex("\\s+"))
            val arguments = words.drop(1).associate {
                // A limit of 2 keeps any later = inside the value; a word with no = throws when
                // its second part is destructured.
                val (key, value) = it.split("=", limit = 2)
                // Numeric values become Long and all others stay strings: gcp=42 becomes 42L,
                // while x=abc stays "abc".
                key to (value.toLongOrNull() ?: value)
            }
            println("$line -> ${messenger.call(words[0], arguments)}")
        }
    }
}
