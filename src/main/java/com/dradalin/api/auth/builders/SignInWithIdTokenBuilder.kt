/*
 * Collects an ID token and its issuer for a token sign-in and checks both, packing them into an
 * IdToken only when each one is present.
 */
package com.dradalin.api.auth.builders

import com.dradalin.api.auth.types.IdTokenProvider
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult

/** An ID token and who issued it. */
internal data class IdToken(val provider: IdTokenProvider, val token: String)

/** `signInWithIdToken { token = …; provider = IdTokenProvider.GOOGLE }`: both are required. */
class SignInWithIdTokenBuilder {
    var token: String? = null
    var provider: IdTokenProvider? = null

    internal fun idToken(): ClerkResult<IdToken, ClerkErrorResponse> {
        val token = token?.trim().orEmpty()
        // Copied to a local so the null check below smart-casts; the mutable property itself could
        // not be.
        val provider = provider
        // The token is checked first, so when both are missing the failure asks for the token.
        return when {
            token.isEmpty() -> ClerkResult.Failure(ClerkErrorResponse("An ID token is required."))
            provider == null -> ClerkResult.Failure(ClerkErrorResponse("Name the provider that issued the ID token."))
            else -> ClerkResult.Success(IdToken(provider, token))
        }
    }
}
