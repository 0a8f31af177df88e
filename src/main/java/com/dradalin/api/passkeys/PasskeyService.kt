package com.dradalin.api.passkeys

import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.session.Session
import com.dradalin.api.signin.SignIn
import com.dradalin.api.signin.SignIn.Companion.map
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The device's Credential Manager, for passkeys and restore credentials: each call takes the
 * service's WebAuthn request (JSON) and gives the authenticator's answer (JSON). A get answers
 * null when the device holds no such credential; a call the user backs out of throws
 * [com.dradalin.api.credentials.CredentialSheetCancelled]. The platform's is not bundled here; the
 * host sets one.
 */
internal interface CredentialManager {
    fun createPasskey(requestJson: String): String

    fun getPasskey(requestJson: String, preferImmediatelyAvailableCredentials: Boolean): String?

    fun createRestoreCredential(requestJson: String, isCloudBackupEnabled: Boolean): String

    fun getRestoreCredential(requestJson: String): String?
}

internal object PasskeyService {
    var credentialManager: CredentialManager? = null

    /** Signs in with a passkey the device holds. */
    suspend fun signInWithPasskey(preferImmediatelyAvailableCredentials: Boolean): ClerkResult<SignIn, ClerkErrorResponse> =
        signInWithCredential { manager, request -> manager.getPasskey(request, preferImmediatelyAvailableCredentials) }

    /** Starts a passkey sign-in, lets [credential] answer its challenge, and completes the sign-in with the answer. */
    suspend fun signInWithCredential(credential: (CredentialManager, requestJson: String) -> String?): ClerkResult<SignIn, ClerkErrorResponse> {
        val manager = credentialManager ?: return unavailable()
        val created = when (val result = ClerkApi.request("POST", "/sign_ins", JSONObject().put("strategy", STRATEGY))) {
            is ClerkResult.Failure -> return result
            is ClerkResult.Success -> result.value
        }
        val request = created.getJSONObject("first_factor_verification").getString("nonce")
        val answer = call { credential(manager, request) }
        if (answer is ClerkResult.Failure) return answer
        val response = (answer as ClerkResult.Success).value
            ?: return ClerkResult.Failure(ClerkErrorResponse("No passkey for this app is saved on this device."))
        return ClerkApi.request(
            "POST",
            "/sign_ins/${created.getString("id")}/attempt_first_factor",
            JSONObject().put("strategy", STRATEGY).put("public_key_credential", response),
        ).map()
    }

    /**
     * Registers a passkey for [session]'s user: the service's registration challenge, [create]'s
     * answer to it on the device, then the service's check. Answers the verified passkey.
     */
    suspend fun register(session: Session, create: (requestJson: String) -> String): ClerkResult<JSONObject, ClerkErrorResponse> {
        val started = when (val result = ClerkApi.request("POST", "/sessions/${session.id}/passkeys")) {
            is ClerkResult.Failure -> return result
            is ClerkResult.Success -> result.value
        }
        val answer = call { create(started.getString("nonce")) }
        if (answer is ClerkResult.Failure) return answer
        return ClerkApi.request(
            "POST",
            "/sessions/${session.id}/passkeys/${started.getString("id")}/attempt_verification",
            JSONObject().put("strategy", STRATEGY).put("public_key_credential", (answer as ClerkResult.Success).value),
        )
    }

    /** Runs a Credential Manager call off the main thread; what it throws becomes a failure. */
    suspend fun <T> call(block: () -> T): ClerkResult<T, ClerkErrorResponse> =
        try {
            ClerkResult.Success(withContext(Dispatchers.IO) { block() })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ClerkResult.unknownFailure(e)
        }

    fun unavailable() = ClerkResult.Failure(ClerkErrorResponse("Passkeys are not available on this device."))

    private const val STRATEGY = "passkey"
}
