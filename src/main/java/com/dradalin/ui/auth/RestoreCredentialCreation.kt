package com.dradalin.ui.auth

import com.dradalin.api.Clerk
import com.dradalin.api.log.ClerkLogger
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.network.serialization.errorMessage
import com.dradalin.api.restorecredentials.restoreCredentialsCreateIfMissing
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Fire-and-forget creation of a restore credential in the background.
 *
 * The work runs detached from the caller, so a failure here never surfaces to it. Every
 * failure is logged and discarded; there is no retry, no UI.
 */
internal object RestoreCredentialCreation {
    // Internal (not private) so the scope can be replaced.
    internal var scope: CoroutineScope = backgroundScope()

    /**
     * Catches exceptions thrown inside the launch; without it they would reach the default
     * uncaught-exception handler.
     */
    private val logUnexpectedFailure =
        CoroutineExceptionHandler { _, throwable ->
            ClerkLogger.w("Restore credential creation failed: ${throwable.message}")
        }

    private fun backgroundScope(dispatcher: CoroutineDispatcher = Dispatchers.IO): CoroutineScope {
        // SupervisorJob stops one failed launch from cancelling the shared scope, so later calls
        // still run.
        return CoroutineScope(SupervisorJob() + dispatcher)
    }

    fun createInBackground() {
        scope.launch(logUnexpectedFailure) {
            // A Failure is returned, not thrown, so it is logged here rather than by the handler.
            when (val result = Clerk.restoreCredentialsCreateIfMissing()) {
                is ClerkResult.Failure ->
                    ClerkLogger.w(
                        "Restore credential creation failed: ${result.errorMessage}",
                    )
                is ClerkResult.Success -> Unit
            }
        }
    }
}
