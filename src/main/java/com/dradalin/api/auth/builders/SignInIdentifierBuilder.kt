/*
 * Turns the identifier a caller sets into a checked result: the trimmed value, or a failure
 * carrying a message for the user.
 */
package com.dradalin.api.auth.builders

import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult

/** `signIn { identifier = … }`: an email address, phone number or username, not blank. */
class SignInIdentifierBuilder {
    var identifier: String? = null

    internal fun resolvedIdentifier(): ClerkResult<String, ClerkErrorResponse> {
        // Null and whitespace-only input both end up empty here, so "  " fails just like null
        // does.
        val identifier = identifier?.trim().orEmpty()
        return if (identifier.isEmpty()) ClerkResult.Failure(ClerkErrorResponse("Enter your email address or username."))
        else ClerkResult.Success(identifier)
    }
}
