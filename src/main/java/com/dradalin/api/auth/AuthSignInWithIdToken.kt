/*
 * Signs in with an identity provider's ID token taken from a builder block. It sends the token to
 * the matching ClerkApi sign-in endpoint and wraps the returned SignIn in an OAuthResult. A
 * Failure from the builder or from the API call is returned unchanged.
 */
package com.dradalin.api.auth

import com.dradalin.api.auth.builders.SignInWithIdTokenBuilder
import com.dradalin.api.auth.types.IdTokenProvider
import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn
import com.dradalin.api.sso.OAuthResult

internal suspend fun signInWithIdToken(
    block: SignInWithIdTokenBuilder.() -> Unit
): ClerkResult<OAuthResult, ClerkErrorResponse> {
    val builder = SignInWithIdTokenBuilder().apply(block)
    return when (val idTokenResult = builder.idToken()) {
        is ClerkResult.Failure -> idTokenResult
        is ClerkResult.Success -> {
            val idToken = idTokenResult.value
            // This when is used as a value, so it must cover every IdTokenProvider. GOOGLE is its
            // only branch, so each new provider needs its own endpoint here before the code
            // compiles.
            val signInResult = when (idToken.provider) {
                IdTokenProvider.GOOGLE -> ClerkApi.signIn.authenticateWithGoogle(
                    idToken = idToken.token
                )
            }
            when (signInResult) {
                is ClerkResult.Failure -> signInResult
                is ClerkResult.Success -> {
                    // Tags from the API result are copied into the wrapped result so callers still
                    // see them.
                    ClerkResult.Success(
                        OAuthResult(signIn = signInResult.value),
                        signInResult.tags
                    )
                }
            }
        }
    }
}
