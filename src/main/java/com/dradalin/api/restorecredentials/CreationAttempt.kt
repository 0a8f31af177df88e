package com.dradalin.api.restorecredentials

import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import kotlinx.coroutines.Deferred

/**
 * Handle for an in-flight passkey creation call that can be cancelled on sign-out.
 */
internal class CreationAttempt(
    val deferred: Deferred<ClerkResult<Unit, ClerkErrorResponse>>
) {
    /**
     * Set by [cancelForSignOut] before the deferred is cancelled, so callers awaiting [deferred]
     * can tell a sign-out cancellation apart from any other cancellation.
     */
    @Volatile
    var cancelledForSignOut: Boolean = false
        /**
         * The private setter leaves cancelForSignOut as the only writer, so once true the flag
         * never returns to false.
         */
        private set

    /**
     * Mark this attempt as cancelled-for-sign-out and cancel the underlying coroutine. The
     * volatile flag write precedes the `deferred.cancel()` call, so a caller that observes the
     * cancellation also observes the flag.
     */
    fun cancelForSignOut() {
        cancelledForSignOut = true
        // If the deferred has already completed, cancel has no effect, yet the flag still reads
        // true.
        deferred.cancel()
    }
}
