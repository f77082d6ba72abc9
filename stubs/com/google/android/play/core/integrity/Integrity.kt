// Stand-in for Play Integrity: it plays the Play Store's integrity service, which no machine here has.
// A token is unsigned JSON text built from the request (package name, cloud project number, and the
// nonce or the request hash), so a caller can read back what was attested. A cloud project number
// that is not positive fails the task.
package com.google.android.play.core.integrity

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

object IntegrityManagerFactory {
    fun create(context: Context) = IntegrityManager(context)

    fun createStandard(context: Context) = StandardIntegrityManager(context)
}

/**
 * Unlike the real service, which completes its tasks later and fails with its own integrity
 * exception, this returns an already finished task and fails with IllegalArgumentException.
 */
internal fun <T> attest(projectNumber: Long?, answer: () -> T): Task<T> =
    if (projectNumber == null || projectNumber <= 0) {
        Tasks.forException(IllegalArgumentException("Cloud project number $projectNumber is not positive"))
    } else {
        Tasks.forResult(answer())
    }

internal fun token(context: Context, projectNumber: Long?, field: String, value: String?): String =
    JSONObject().put("packageName", context.packageName).put("cloudProjectNumber", projectNumber)
        .put(field, value).toString()

class IntegrityManager(private val context: Context) {
    // The nonce is not checked: a missing nonce only drops that field from the token, where the
    // real service fails the request.
    fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse> =
        attest(request.cloudProjectNumber) {
            IntegrityTokenResponse(token(context, request.cloudProjectNumber, "nonce", request.nonce))
        }
}

class IntegrityTokenRequest {
    var nonce: String? = null
    var cloudProjectNumber: Long? = null

    fun setNonce(nonce: String) = apply { this.nonce = nonce }

    fun setCloudProjectNumber(cloudProjectNumber: Long) = apply { this.cloudProjectNumber = cloudProjectNumber }

    fun build() = this

    companion object {
        fun builder() = IntegrityTokenRequest()
    }
}

class IntegrityTokenResponse(private val token: String) {
    fun token() = token
}

class StandardIntegrityManager(private val context: Context) {
    fun prepareIntegrityToken(request: PrepareIntegrityTokenRequest): Task<StandardIntegrityTokenProvider> =
        attest(request.cloudProjectNumber) { StandardIntegrityTokenProvider(context, request.cloudProjectNumber) }

    class PrepareIntegrityTokenRequest {
        var cloudProjectNumber: Long? = null

        fun setCloudProjectNumber(cloudProjectNumber: Long) = apply { this.cloudProjectNumber = cloudProjectNumber }

        fun build() = this

        companion object {
            fun builder() = PrepareIntegrityTokenRequest()
        }
    }

    class StandardIntegrityTokenProvider(private val context: Context, private val projectNumber: Long?) {
        fun request(request: StandardIntegrityTokenRequest): Task<StandardIntegrityToken> =
            attest(projectNumber) {
                StandardIntegrityToken(token(context, projectNumber, "requestHash", request.requestHash))
            }
    }

    class StandardIntegrityTokenRequest {
        var requestHash: String? = null

        fun setRequestHash(requestHash: String) = apply { this.requestHash = requestHash }

        fun build() = this

        companion object {
            fun builder() = StandardIntegrityTokenRequest()
        }
    }

    class StandardIntegrityToken(private val token: String) {
        fun token() = token
    }
}
