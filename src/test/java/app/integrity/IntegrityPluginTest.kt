/*
 * Drives IntegrityPlugin through its method channel under Robolectric. Each test sends calls
 * through the shared messenger and checks the answered value, which is a success result or an
 * error code. The last tests call the picker helper and the callback class directly, without the
 * channel.
 */
package app.integrity

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.provider.Settings
import com.google.android.gms.internal.firebase_auth_api.TextMapper
import com.google.mlkit.vision.text.Text
import holder.ValueHolder
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IntegrityPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
    /**
     * Attached once per instance, and JUnit makes a new instance for each test, so a prepared
     * provider lasts only within one test.
     */
    private val plugin = IntegrityPlugin().apply { onAttachedToEngine(binding) }

    @Test
    fun classicRequestAnswersATokenThatCarriesTheNonce() {
        // The answered token is JSON, and its nonce field must equal the fixed expected text.
        val answer = messenger.call("attestation_classical_request", mapOf("gcp" to 42L, "challengeString" to "hi"))
        assertEquals("aGk=", JSONObject(answer.value as String)["nonce"])
        // A gcp of 0 is refused with INTEGRITY_API_ERROR, and a missing challenge is refused with
        // INVALID_ARGUMENT.
        val refused = messenger.call("attestation_classical_request", mapOf("gcp" to 0L, "challengeString" to "hi"))
        assertEquals("INTEGRITY_API_ERROR", refused.value)
        assertEquals("INVALID_ARGUMENT", messenger.call("attestation_classical_request", mapOf("gcp" to 42L)).value)
    }

    @Test
    fun standardPrepareAnswersSuccessOrItsError() {
        assertEquals("SUCCESS", messenger.call("attestation_standard_prepare", mapOf("gcp" to 42L)).value)
        // A negative project number makes preparation fail, and a call with no arguments is an
        // invalid argument.
        assertEquals("STD_PREPARE_ERROR", messenger.call("attestation_standard_prepare", mapOf("gcp" to -1L)).value)
        assertEquals("INVALID_ARGUMENT", messenger.call("attestation_standard_prepare").value)
    }

    @Test
    fun standardRequestNeedsAPreparedProviderAndAChallenge() {
        val request = mapOf("challengeString" to "abc")
        // The request fails before any prepare, and after one a challenge of only spaces still
        // fails, so blank counts as missing.
        assertEquals("STD_REQUEST_ERROR", messenger.call("attestation_standard_request", request).value)
        messenger.call("attestation_standard_prepare", mapOf("gcp" to 42L))
        assertEquals("STD_REQUEST_ERROR", messenger.call("attestation_standard_request", mapOf("challengeString" to " ")).value)
        val token = JSONObject(messenger.call("attestation_standard_request", request).value as String)
        // requestHash must equal this fixed 64-digit hex value for the challenge abc, so any
        // change in how the hash is computed breaks the test.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", token["requestHash"])
        assertEquals("INVALID_ARGUMENT", messenger.call("attestation_standard_request").value)
    }

    @Test
    fun navigationBarTypeFollowsTheSecureSetting() {
        // Without the secure setting the answer is not-found. Modes 0, 1 and 2 name the three bar
        // types, and any other value, here 7, gives unknown.
        assertEquals("not-found", messenger.call("getNavigationBarType").value)
        for ((mode, type) in listOf(0 to "3-button", 1 to "2-button", 2 to "gesture", 7 to "unknown")) {
            Settings.Secure.putInt(app.contentResolver, "navigation_mode", mode)
            assertEquals(type, messenger.call("getNavigationBarType").value)
        }
    }

    @Test
    fun unknownMethodsAndADetachedPluginAreNotImplemented() {
        // An unknown method answers not implemented, and after detach so does a method that worked
        // before.
        assertEquals("not implemented", messenger.call("getPlatformVersion").toString())
        plugin.onDetachedFromEngine(binding)
        assertEquals("not implemented", messenger.call("getNavigationBarType").toString())
    }

    @Test
    fun pickerResultsAreSavedAndCleared() {
        val helper = NavigationBarHelper(app)
        val prefs = app.getSharedPreferences("flutter_image_picker_shared_preference", Context.MODE_PRIVATE)
        // Duplicate paths collapse in the string set, so a, b, a is stored as {a, b}.
        helper.savePickerResult("E1", "failed", arrayListOf("a", "b", "a"))
        // Saving all nulls leaves the earlier values in place instead of clearing them.
        helper.savePickerResult(null, null, null)
        assertEquals(setOf("a", "b"), prefs.getStringSet("flutter_image_picker_image_path", null))
        assertEquals("E1", prefs.getString("flutter_image_picker_error_code", null))
        assertEquals("failed", prefs.getString("flutter_image_picker_error_message", null))
        // Afterwards the preferences file holds no keys at all.
        helper.clearPickerPreferences()
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun recognizedTextAnswersNestedMaps() {
        // Every level shares one Rect and one corner point, so each boundingBox and cornerPoints
        // entry is compared with the same nested maps.
        val box = Rect(1, 2, 3, 4)
        val corners = listOf(Point(1, 2))
        fun element(t: String) = Text.Element(t, box, corners, "en", null, 0.9f, 5f, emptyList<Any>())
        fun line(t: String) = Text.Line(t, box, corners, "en", null, listOf(element(t)), 0.8f, 6f)
        // Two blocks, a and b, each hold one line of one element; the test inspects the second
        // block.
        val text = Text("a\nb", listOf("a", "b").map { Text.TextBlock(it, box, corners, "en", null, listOf(line(it))) })
        val answer = Answer()
        // The callback is invoked like a function with the Text, and exactly one answer is
        // expected.
        IntegrityCallback(answer, TextMapper())(text)
        assertEquals(1, answer.answers.size)
        val result = answer.value as Map<*, *>
        assertEquals("a\nb", result["text"])
        val blocks = result["blocks"] as List<*>
        val block = blocks[1] as Map<*, *>
        // In key order the first six values are the text, the box map, the corner list, the
        // language, and a null confidence and angle, since a block has neither.
        assertEquals(listOf("b", mapOf("left" to 1, "top" to 2, "right" to 3, "bottom" to 4), listOf(mapOf("x" to 1, "y" to 2)), "en", null, null),
            block.values.take(6))
        val line = (block["lines"] as List<*>)[0] as Map<*, *>
        // Lines carry their own confidence and angle, 0.8 and 6, unlike blocks.
        assertEquals(listOf(0.8f, 6f), listOf(line["confidence"], line["angle"]))
        val element = (line["elements"] as List<*>)[0] as Map<*, *>
        // The element was built with no symbols, so symbols is an empty list.
        assertEquals(listOf("b", 0.9f, 5f, emptyList<Any>()), listOf(element["text"], element["confidence"], element["angle"], element["symbols"]))
    }

    @Test
    fun otherCallbackKindsAnswerTokensErrorsAndHeldValues() {
        val answer = Answer()
        // Kinds 0 and 3 answer success with the value given. Kinds 1, 2 and 4 turn an exception
        // into STD_REQUEST_ERROR, STD_PREPARE_ERROR and INTEGRITY_API_ERROR with its message, and
        // kind 9 answers the value a ValueHolder holds.
        IntegrityCallback(answer, 0)("t0")
        IntegrityCallback(answer, 3)("t3")
        for (kind in listOf(1, 2, 4)) IntegrityCallback(answer, kind)(Exception("boom"))
        IntegrityCallback(answer, 9)(ValueHolder(42))
        assertEquals(listOf("success: t0", "success: t3", "error STD_REQUEST_ERROR: boom", "error STD_PREPARE_ERROR: boom",
            "error INTEGRITY_API_ERROR: boom", "success: 42"), answer.answers)
    }
}
