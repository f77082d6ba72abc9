/*
 * Answer keeps the last success value or error code in value and appends one line of text for each
 * answer. A messenger helper returns the Answer only after its call has been sent and the main
 * looper drained.
 */
package app.integrity

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/**
 * Records what a call answers, as the Dart side sees it: success values, error codes, not implemented.
 */
class Answer : MethodChannel.Result {
    val answers = ArrayList<String>()
    var value: Any? = null

    override fun success(result: Any?) {
        value = result
        answers += "success: $result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        value = errorCode
        answers += "error $errorCode: $errorMessage"
    }

    override fun notImplemented() {
        // Leaves value untouched, so a test sees notImplemented only through answers or toString.
        answers += "not implemented"
    }

    override fun toString() = answers.joinToString()
}

// Sends a call on the plugin's channel as Flutter does, then runs the main looper so task listeners answer.
fun BinaryMessenger.call(method: String, arguments: Map<String, Any?>? = null) = Answer().also {
    send("com.cowllective.kit", MethodCall(method, arguments), it)
    shadowOf(Looper.getMainLooper()).idle()
}
