package com.dradalin.api.credentials

import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult

/**
 * The device's credential store (Android's Credential Manager) as the SDK uses it for passkeys:
 * WebAuthn request JSON in, the authenticator's response JSON out. This build bundles no
 * Credential Manager: the app (or a test's stand-in) installs one as [passkeys]; without one,
 * passkey calls fail with [UNAVAILABLE].
 */
object DeviceCredentials {
    interface Passkeys {
        /** Creates a passkey for the registration options [requestJson]; throws [CancellationByUser] when the user backs out. */
        @Throws(CancellationByUser::class)
        fun create(requestJson: String): String

        /** Signs the assertion options [requestJson] with a passkey of the user's choice; throws [CancellationByUser] likewise. */
        @Throws(CancellationByUser::class)
        fun get(requestJson: String): String
    }

    /** The user closed the credential sheet: nothing to report. */
    class CancellationByUser : Exception("The user cancelled.")

    @Volatile var passkeys: Passkeys? = null

    const val UNAVAILABLE = "Passkeys are not available on this device."
}

/** The message of a failed credential flow: the service's, the device's, or a plain one. */
val ClerkResult.Failure<ClerkErrorResponse>.resolvedCredentialFlowMessage: String
    get() = error?.message ?: throwable?.message ?: "The passkey could not be used. Try again."

/** A flow the user cancelled in the credential sheet shows no error. */
val ClerkResult.Failure<ClerkErrorResponse>.shouldSuppressCredentialFlowError: Boolean
    get() = throwable is DeviceCredentials.CancellationByUser
