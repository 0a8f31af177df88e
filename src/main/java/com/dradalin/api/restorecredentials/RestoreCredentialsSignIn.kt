/*
 * Exposes Restore Credential sign-in as a Clerk extension that forwards to RestoreCredentials.
 */
package com.dradalin.api.restorecredentials

import com.dradalin.api.Clerk
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn

/** Signs in with a saved Restore Credential. */
suspend fun Clerk.restoreCredentialsSignIn(): ClerkResult<SignIn, ClerkErrorResponse> {
  // The SignIn or error from RestoreCredentials is passed back unchanged.
  return RestoreCredentials.signInWithRestoreCredential()
}
