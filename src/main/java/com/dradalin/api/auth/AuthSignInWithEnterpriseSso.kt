/*
 * Starts an enterprise SSO sign-in by redirect. It pairs the builder's email address with its
 * redirect URL and passes both, with the transferable flag, to authenticateSignInWithRedirect.
 */
package com.dradalin.api.auth

import com.dradalin.api.auth.builders.EnterpriseSsoBuilder
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn
import com.dradalin.api.sso.OAuthResult

internal suspend fun Auth.signInWithEnterpriseSso(
    builder: EnterpriseSsoBuilder,
    transferable: Boolean,
): ClerkResult<OAuthResult, ClerkErrorResponse> {
    // The email is checked before any redirect starts, so a Failure from emailAddress() ends the
    // call and is returned as is.
    return when (val email = builder.emailAddress()) {
        is ClerkResult.Failure -> email
        is ClerkResult.Success ->
            authenticateSignInWithRedirect(
                this,
                SignIn.AuthenticateWithRedirectParams.EnterpriseSSO(
                    redirectUrl = builder.redirectUrl,
                    emailAddress = email.value,
                ),
                transferable,
            )
    }
}
