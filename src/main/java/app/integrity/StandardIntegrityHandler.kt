/*
 * Wraps the Play Integrity standard API in a two-step flow. prepareProvider warms up a token
 * provider for a cloud project and stores it. requestIntegrityToken then uses that provider to get
 * a token bound to a hash of the challenge. Results come back only through the supplied callbacks.
 */
package app.integrity

import android.content.Context
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest
import java.security.MessageDigest

class StandardIntegrityHandler
    (
    val context: Context,
) {
    // This is null until a prepare succeeds. Each successful prepare replaces it, and a failed one
    // leaves the previous provider in place.
    var tokenProvider: StandardIntegrityTokenProvider? = null

    fun prepareProvider(
        projectNumber: Long,
        onPrepared: () -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        IntegrityManagerFactory.createStandard(context)
            .prepareIntegrityToken(
                StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                    .setCloudProjectNumber(projectNumber)
                    .build()
            ).addOnSuccessListener {
                tokenProvider =
                    it
                onPrepared()
            }.addOnFailureListener {
                onFailure(it)
            }
    }

    fun requestIntegrityToken(
        challengeString: String,
        onSuccess: (String) -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        // Copying the property to a local lets the null check smart-cast it, since the mutable
        // property could change between the check and its use.
        val provider = tokenProvider
        if (provider == null) {
            onFailure(IllegalStateException("Provider not prepared. Call prepareProvider first."))
            return
        }
        // Blank means empty or whitespace only, so a challenge such as "  " is rejected before any
        // hashing.
        if (challengeString.isBlank()) {
            onFailure(IllegalArgumentException("Challenge string cannot be blank"))
            return
        }
        // The hash is always 64 lowercase hex characters. %02x prints each signed byte in its
        // unsigned form, so the byte -1 becomes "ff".
        provider.request(
            StandardIntegrityTokenRequest.builder()
                .setRequestHash(
                    // Hex-encoded SHA-256 of the challenge
                    MessageDigest.getInstance("SHA-256")
                        .digest(challengeString.toByteArray(Charsets.UTF_8))
                        .joinToString("") { byte -> "%02x".format(byte) }
                )
                .build()
        )
            .addOnSuccessListener { token -> onSuccess(token.token()) }
            .addOnFailureListener { e -> onFailure(e) }
    }

}
