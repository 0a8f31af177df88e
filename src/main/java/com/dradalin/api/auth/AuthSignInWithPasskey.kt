/*
 * Passes passkey sign-in directly to PasskeyService along with the preference for immediately
 * available credentials, and returns its SignIn result or error unchanged.
 */
package com.dradalin.api.auth

import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.passkeys.PasskeyService
import com.dradalin.api.signin.SignIn

internal suspend fun signInWithPasskey(
    preferImmediatelyAvailableCredentials: Boolean
): ClerkResult<SignIn, ClerkErrorResponse> {
    return PasskeyService.signInWithPasskey(
        preferImmediatelyAvailableCredentials = preferImmediatelyAvailableCredentials,
    )
}
