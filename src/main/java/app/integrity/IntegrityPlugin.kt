/*
 * Exposes Play Integrity attestation and navigation-bar detection to Flutter over one method
 * channel. Attaching to the engine creates the channel and the helpers from the application
 * context. Each incoming call is routed by method name and its arguments are checked. The Flutter
 * result is then handed to IntegrityCallback instances that answer it when the asynchronous Play
 * task finishes. The standard flow needs a prepare call before any request, because the request
 * uses the provider stored by the prepare step.
 */
package app.integrity

import android.util.Base64
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class IntegrityPlugin
    :
    FlutterPlugin,
    MethodChannel.MethodCallHandler {
    // These are initialized in onAttachedToEngine, which must run before any of them is read.
    lateinit var channel: MethodChannel
    lateinit var classicalIntegrityHandler: ContextHolder
    lateinit var standardIntegrityHandler: StandardIntegrityHandler
    lateinit var navigationBarHandler: NavigationBarHelper

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.cowllective.kit")
        channel.setMethodCallHandler(this)
        classicalIntegrityHandler = ContextHolder(flutterPluginBinding.applicationContext)
        standardIntegrityHandler = StandardIntegrityHandler(flutterPluginBinding.applicationContext)
        navigationBarHandler = NavigationBarHelper(flutterPluginBinding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared here. The helpers, including any prepared standard token
        // provider, stay with this instance.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "attestation_classical_request" -> {
                val projectNumber = call.argument<Long>("gcp")
                val challengeString = call.argument<String>("challengeString")
                if (projectNumber != null && challengeString != null) {
                    // Kind 3 returns the token string as a success, and kind 4 reports a failure
                    // as INTEGRITY_API_ERROR.
                    val onSuccess = IntegrityCallback(result, 3)
                    val onFailure = IntegrityCallback(result, 4)
                    // The nonce is the challenge encoded as URL-safe Base64 without line breaks
                    val nonce = Base64.encodeToString(
                        challengeString.toByteArray(Charsets.UTF_8),
                        Base64.URL_SAFE or Base64.NO_WRAP
                    )
                    // A new IntegrityManager is created for every classic request. The method
                    // returns before the token arrives, and the result is answered later from a
                    // listener.
                    IntegrityManagerFactory.create(classicalIntegrityHandler.context)
                        .requestIntegrityToken(
                            IntegrityTokenRequest.builder()
                                .setNonce(nonce)
                                .setCloudProjectNumber(projectNumber)
                                .build()
                        ).addOnSuccessListener { response ->
                            onSuccess(response.token())
                        }.addOnFailureListener { e ->
                            onFailure(e)
                        }
                } else {
                    // If either argument is missing or null, the call gets INVALID_ARGUMENT and
                    // Play is never contacted.
                    result.error(
                        "INVALID_ARGUMENT",
                        "Missing GCP project number or challenge string",
                        null
                    )
                }
            }

            "attestation_standard_prepare" -> {
                val projectNumber = call.argument<Long>("gcp")
                if (projectNumber != null) {
                    // On success this replies "SUCCESS", and the handler keeps the provider for
                    // later standard requests. A failure is reported as STD_PREPARE_ERROR.
                    standardIntegrityHandler.prepareProvider(
                        projectNumber,
                        { result.success("SUCCESS") },
                        IntegrityCallback(result, 2)
                    )
                } else {
                    result.error(
                        "INVALID_ARGUMENT",
                        "Missing GCP project number",
                        null
                    )
                }
            }

            "attestation_standard_request" -> {
                val challengeString = call.argument<String>("challengeString")
                if (challengeString != null) {
                    // Kind 0 returns the token. Kind 1 reports STD_REQUEST_ERROR, which also
                    // covers the handler's own checks for an unprepared provider or a blank
                    // challenge.
                    standardIntegrityHandler.requestIntegrityToken(
                        challengeString,
                        IntegrityCallback(result, 0),
                        IntegrityCallback(result, 1)
                    )
                } else {
                    result.error(
                        "INVALID_ARGUMENT",
                        "Missing challenge string",
                        null
                    )
                }
            }

            "getNavigationBarType" -> try {
                // Replies with one of the labels produced by NavigationBarHelper, such as
                // "gesture" or "not-found".
                result.success(navigationBarHandler.detectNavigationBarType())
            } catch (e: Exception) {
                result.error(
                    "NAVIGATION_BAR_ERROR",
                    e.localizedMessage,
                    null
                )
            }

            else -> result.notImplemented()
        }
    }
}
