package com.dradalin.api.restorecredentials

import com.dradalin.api.Clerk
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult

/** Creates a Restore Credential for the signed-in User if one is missing. */
suspend fun Clerk.restoreCredentialsCreateIfMissing(): ClerkResult<Unit, ClerkErrorResponse> {
  // RestoreCredentials decides whether a credential counts as missing.
  return RestoreCredentials.createForSignedInUserIfMissing()
}
