package com.dradalin.api.restorecredentials

import com.dradalin.api.Clerk
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn

/** Signs in with a saved Restore Credential on first launch. */
suspend fun Clerk.restoreCredentialsSignInOnFirstLaunch(): ClerkResult<SignIn, ClerkErrorResponse> =
  RestoreCredentials.signInWithRestoreCredential()
