package com.dradalin.api.restorecredentials

import com.dradalin.api.Clerk
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.passkeys.PasskeyService
import com.dradalin.api.signin.SignIn
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.Serializable

/** The restore passkey created on this device for [userId]; [id] is the service's passkey id. */
@Serializable
internal data class RestorePasskey(val id: String, val userId: String)

/**
 * Restore credentials: a passkey kept by the device's Credential Manager (and its backup) that
 * signs the user back in on a fresh install. [RestoreCredentialStore] remembers what was done here.
 */
internal object RestoreCredentials {
    /** The creation in flight, cancelled on sign-out. */
    @Volatile var creation: CreationAttempt? = null

    /** Registers a restore passkey for the signed-in user with the service and the device. */
    suspend fun createForSignedInUser(isCloudBackupEnabled: Boolean): ClerkResult<Unit, ClerkErrorResponse> {
        val session = Clerk.session ?: return notSignedIn()
        val manager = PasskeyService.credentialManager ?: return PasskeyService.unavailable()
        val verified = PasskeyService.register(session) { request -> manager.createRestoreCredential(request, isCloudBackupEnabled) }
        if (verified is ClerkResult.Failure) return verified
        val passkeyId = (verified as ClerkResult.Success).value.getString("id")
        RestoreCredentialStore.update {
            it.copy(createdPasskey = RestorePasskey(passkeyId, session.user.id), deviceKeyUserId = session.user.id)
        }
        return ClerkResult.Success(Unit)
    }

    /**
     * Creates one unless this device already made one for the signed-in user; a creation already
     * in flight is joined, not repeated.
     */
    suspend fun createForSignedInUserIfMissing(): ClerkResult<Unit, ClerkErrorResponse> {
        val session = Clerk.session ?: return notSignedIn()
        if (RestoreCredentialStore.read().createdPasskey?.userId == session.user.id) return ClerkResult.Success(Unit)
        creation?.let { return it.deferred.await() }
        return coroutineScope { restoreCredentialsSingleFlight(this) { createForSignedInUser(isCloudBackupEnabled = true) } }
    }

    /** Signs in with the restore credential the device holds. */
    suspend fun signInWithRestoreCredential(): ClerkResult<SignIn, ClerkErrorResponse> {
        val result = PasskeyService.signInWithCredential { manager, request -> manager.getRestoreCredential(request) }
        val session = Clerk.session
        RestoreCredentialStore.update {
            if (result is ClerkResult.Success && session != null) {
                it.copy(signInAttempted = true, deviceKeyUserId = session.user.id, restoredSessionId = session.id)
            } else {
                it.copy(signInAttempted = true)
            }
        }
        return result
    }

    private fun notSignedIn() = ClerkResult.Failure(ClerkErrorResponse("Sign in before creating a restore credential."))
}
