package com.dradalin.api.credentials

import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult

/** What the device's Credential Manager throws when the user closes its sheet: nothing to report. */
class CredentialSheetCancelled : Exception("The user cancelled.")

/** The message of a failed credential flow: the service's, the device's, or a plain one. */
val ClerkResult.Failure<ClerkErrorResponse>.resolvedCredentialFlowMessage: String
    get() = error?.message ?: throwable?.message ?: "The passkey could not be used. Try again."

/** A flow the user cancelled in the credential sheet shows no error. */
val ClerkResult.Failure<ClerkErrorResponse>.shouldSuppressCredentialFlowError: Boolean
    get() = throwable is CredentialSheetCancelled
