/*
 * Runs one Restore Credential creation as a lazy job in the caller's scope and publishes it on
 * RestoreCredentials.creation while it is awaited. A cancellation flagged as being for sign-out
 * becomes an unknown failure instead of propagating.
 */
package com.dradalin.api.restorecredentials

import com.dradalin.api.log.ClerkLogger
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive

internal suspend fun restoreCredentialsSingleFlight(
  scope: CoroutineScope,
  create: suspend () -> ClerkResult<Unit, ClerkErrorResponse>,
): ClerkResult<Unit, ClerkErrorResponse> {
  // The job starts lazily, only at await below, so it is published before create() begins.
  val attempt = CreationAttempt(scope.async(start = CoroutineStart.LAZY) { create() })
  RestoreCredentials.creation = attempt

  return try {
    attempt.deferred.await()
  } catch (cause: CancellationException) {
    // Other cancellations, including the caller's own, propagate unchanged.
    if (!attempt.cancelledForSignOut) {
      throw cause
    }

    // Creation was cancelled for sign-out: still rethrow if this scope itself is cancelled,
    // otherwise report the cancellation as a failure.
    scope.ensureActive()
    ClerkLogger.d("Restore credential creation stopped for sign-out.")
    ClerkResult.unknownFailure(cause)
  } finally {
    // Cleared on every exit path, whether success, failure or cancellation.
    RestoreCredentials.creation = null
  }
}
