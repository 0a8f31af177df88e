/*
 * Exposes Restore Credential creation as a Clerk extension that hands the cloud-backup flag to
 * RestoreCredentials.
 */
package com.dradalin.api.restorecredentials

import com.dradalin.api.Clerk
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult

/** Creates a Restore Credential for the signed-in User. */
suspend fun Clerk.restoreCredentialsCreate(
  isCloudBackupEnabled: Boolean
): ClerkResult<Unit, ClerkErrorResponse> {
  // The result from RestoreCredentials is returned as is, with no mapping.
  return RestoreCredentials.createForSignedInUser(isCloudBackupEnabled)
}
