package com.dradalin.api.biometriccredential

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

/**
 * Android-agnostic interface for managing a biometric credential's private key material.
 *
 * The purpose of this interface is to define the contract that a biometric credential key
 * manager must implement, without depending on any Android APIs.
 */
internal interface BiometricCredentialKeyManager {
  fun isSupported(policy: BiometricCredentialPolicy): Boolean

  /**
   * Creation failures are declared as BiometricCredentialKeyManagerException for Java callers.
   */
  @Throws(BiometricCredentialKeyManagerException::class)
  fun createKey(policy: BiometricCredentialPolicy): BiometricCredentialLocalKey

  /**
   * Declares these checked exceptions so Java callers must handle keystore load or I/O failures.
   */
  @Throws(
    IOException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    CertificateException::class,
  )
  fun hasKey(localKeyId: String): Boolean

  /**
   * Suspends, so it must be called from a coroutine; promptSubtitle is null when omitted.
   */
  suspend fun sign(
    clientData: String,
    localKeyId: String,
    policy: BiometricCredentialPolicy,
    promptTitle: String,
    promptSubtitle: String? = null,
  ): BiometricCredentialKeySignature

  @Throws(
    IOException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    CertificateException::class,
  )
  fun deleteKey(localKeyId: String)
}
