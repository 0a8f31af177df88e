/*
 * Keeps biometric credential keys as EC key pairs in the Android keystore, each under a random
 * alias, and hands out the public half Base64-encoded. A key can sign only after the user
 * authenticates. To sign, the manager loads the private key, initializes a SHA256withECDSA
 * Signature, passes it to the host-set prompt, and signs the client data with the Signature the
 * prompt hands back. Each call opens the keystore afresh rather than holding one.
 */
package com.dradalin.api.biometriccredential

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Security
import java.security.Signature
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The SDK's [BiometricCredentialKeyManager]: EC keys in the Android keystore, used only after the
 * biometric prompt ([BiometricCredentials.prompt]) has verified the user.
 */
internal class KeystoreBiometricCredentialKeyManager : BiometricCredentialKeyManager {
    /**
     * Support needs both the keystore provider and a host-set prompt; the policy does not affect
     * the answer.
     */
    override fun isSupported(policy: BiometricCredentialPolicy): Boolean =
        Security.getProvider(KEYSTORE) != null && BiometricCredentials.prompt != null

    override fun createKey(policy: BiometricCredentialPolicy): BiometricCredentialLocalKey =
        try {
            // The random suffix gives each created key its own alias, so creating a second key
            // does not replace the first.
            val localKeyId = "clerk_biometric_${UUID.randomUUID()}"
            val spec = KeyGenParameterSpec.Builder(localKeyId, KeyProperties.PURPOSE_SIGN)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .apply {
                    // Before API 30 every use needs a biometric; the device's PIN can unlock a key only from 30.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // A timeout of 0 means each signing operation needs its own
                        // authentication.
                        setUserAuthenticationParameters(
                            0,
                            if (policy.allowDeviceCredential) KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
                            else KeyProperties.AUTH_BIOMETRIC_STRONG,
                        )
                    }
                }
                .build()
            val keys = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE).apply { initialize(spec) }.generateKeyPair()
            BiometricCredentialLocalKey(localKeyId, Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP))
        } catch (e: Exception) {
            // Any failure here is wrapped, so callers see one exception type with the cause
            // attached.
            throw BiometricCredentialKeyManagerException("Could not create a biometric credential key.", e)
        }

    override fun hasKey(localKeyId: String): Boolean = keyStore().containsAlias(localKeyId)

    override suspend fun sign(
        clientData: String,
        localKeyId: String,
        policy: BiometricCredentialPolicy,
        promptTitle: String,
        promptSubtitle: String?,
    ): BiometricCredentialKeySignature = withContext(Dispatchers.IO) {
        val prompt = BiometricCredentials.prompt ?: throw BiometricCredentialKeyManagerException("The biometric prompt is not available on this device.")
        val key = keyStore().getKey(localKeyId, null) as? PrivateKey
            ?: throw BiometricCredentialKeyManagerException("This device holds no key $localKeyId.")
        val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(key) }
        // The Signature is initialized before the prompt because the keystore unlocks that
        // specific operation; only the object the prompt returns is used afterwards.
        val unlocked = prompt.authenticate(signature, promptTitle, promptSubtitle, policy.allowDeviceCredential)
        unlocked.update(clientData.toByteArray())
        BiometricCredentialKeySignature(clientData, Base64.encodeToString(unlocked.sign(), Base64.NO_WRAP))
    }

    override fun deleteKey(localKeyId: String) {
        keyStore().deleteEntry(localKeyId)
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
    }
}
