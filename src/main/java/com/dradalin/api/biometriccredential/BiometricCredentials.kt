package com.dradalin.api.biometriccredential

import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn
import com.dradalin.api.signin.SignIn.Companion.map
import java.security.Signature
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/** How a biometric credential's key is unlocked: biometrics only, or also the device's PIN/pattern. */
data class BiometricCredentialPolicy(val allowDeviceCredential: Boolean = false)

/** A key made on this device: [localKeyId] names it there, [publicKey] (X.509, Base64) goes to the service. */
data class BiometricCredentialLocalKey(val localKeyId: String, val publicKey: String)

/** [signature] (Base64) of [clientData] by a biometric credential's key. */
data class BiometricCredentialKeySignature(val clientData: String, val signature: String)

class BiometricCredentialKeyManagerException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * The device's biometric prompt: asks the user ([title], [subtitle]) and, once they are verified,
 * gives [signature] back unlocked for the key it was initialized with; throws when they cancel or
 * fail. The platform's is not bundled here; the host sets one.
 */
internal fun interface BiometricPrompt {
    fun authenticate(signature: Signature, title: String, subtitle: String?, allowDeviceCredential: Boolean): Signature
}

/** Sign-in with a biometric credential: a key on this device that the service knows by its id. */
internal object BiometricCredentials {
    var prompt: BiometricPrompt? = null
    var keyManager: BiometricCredentialKeyManager = KeystoreBiometricCredentialKeyManager()

    /**
     * Signs the service's challenge for credential [id] with its local key (behind the biometric
     * prompt) and completes the sign-in with the signature. [identifierHint] names the account.
     */
    suspend fun signInWithLocalCredential(
        id: String,
        identifierHint: String,
        promptTitle: String,
        promptSubtitle: String,
    ): ClerkResult<SignIn, ClerkErrorResponse> {
        if (!runCatching { keyManager.hasKey(id) }.getOrDefault(false)) {
            return ClerkResult.Failure(ClerkErrorResponse("This device holds no biometric credential for this account."))
        }
        val created = when (
            val result = ClerkApi.request(
                "POST",
                "/sign_ins",
                JSONObject().put("strategy", STRATEGY).put("identifier", identifierHint).put("biometric_credential_id", id),
            )
        ) {
            is ClerkResult.Failure -> return result
            is ClerkResult.Success -> result.value
        }
        val clientData = created.getJSONObject("first_factor_verification").getString("nonce")
        val signature = try {
            keyManager.sign(clientData, id, BiometricCredentialPolicy(), promptTitle, promptSubtitle)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ClerkResult.unknownFailure(e)
        }
        return ClerkApi.request(
            "POST",
            "/sign_ins/${created.getString("id")}/attempt_first_factor",
            JSONObject().put("strategy", STRATEGY).put("signature", signature.signature),
        ).map()
    }

    private const val STRATEGY = "biometric_credential"
}
