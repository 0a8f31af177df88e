/*
 * Creates a sign-in on this Auth from an identifier set in a builder block, using the Identifier
 * strategy through createSignIn.
 */
package com.dradalin.api.auth

import com.dradalin.api.auth.builders.SignInIdentifierBuilder
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn

internal suspend fun Auth.signIn(
    block: SignInIdentifierBuilder.() -> Unit
): ClerkResult<SignIn, ClerkErrorResponse> {
    val builder = SignInIdentifierBuilder().apply(block)
    // If the identifier can't be resolved, no sign-in is created and the builder's Failure is
    // returned unchanged.
    return when (val identifier = builder.resolvedIdentifier()) {
        is ClerkResult.Failure -> identifier
        is ClerkResult.Success ->
            createSignIn(
                this,
                SignIn.CreateParams.Strategy.Identifier(
                    identifier = identifier.value,
                )
            )
    }
}
