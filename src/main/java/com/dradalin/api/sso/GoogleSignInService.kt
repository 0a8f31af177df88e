package com.dradalin.api.sso

import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The device's Google account chooser (One Tap): the ID token of the account the user picks, or
 * null when they dismiss it. The platform's is not bundled here; the host sets one.
 */
internal fun interface GoogleIdentity {
    fun idToken(): String?
}

/** Google One Tap: the device's Google ID token, exchanged with the service for a sign-in. */
internal class GoogleSignInService {
    suspend fun signInWithGoogle(transferable: Boolean): ClerkResult<OAuthResult, ClerkErrorResponse> {
        val identity = googleIdentity
            ?: return ClerkResult.Failure(ClerkErrorResponse("Google sign-in is not available on this device."))
        val idToken = try {
            withContext(Dispatchers.IO) { identity.idToken() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ClerkResult.unknownFailure(e)
        } ?: return ClerkResult.Failure(ClerkErrorResponse("Google sign-in was cancelled."))
        return when (val signIn = ClerkApi.signIn.authenticateWithGoogle(idToken, transferable)) {
            is ClerkResult.Failure -> signIn
            is ClerkResult.Success -> ClerkResult.Success(OAuthResult(signIn = signIn.value), signIn.tags)
        }
    }

    companion object {
        var googleIdentity: GoogleIdentity? = null
    }
}
