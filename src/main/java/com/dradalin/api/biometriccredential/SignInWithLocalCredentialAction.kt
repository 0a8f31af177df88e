package com.dradalin.api.biometriccredential

import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn

// Suspend block that signs in with the locally stored biometric credential.
internal fun signInWithLocalCredentialAction(
  id: String,
  identifierHint: String,
  promptTitle: String,
  promptSubtitle: String,
): suspend () -> ClerkResult<SignIn, ClerkErrorResponse> = {
  BiometricCredentials.signInWithLocalCredential(
    id,
    identifierHint,
    promptTitle,
    promptSubtitle,
  )
}
