package com.dradalin.api.auth.builders

import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult

/**
 * `signInWithEnterpriseSso { email = … }`: the work email whose domain names the identity
 * provider; [redirectUrl] is where the browser comes back to (the app's callback when null).
 */
class EnterpriseSsoBuilder {
    var email: String? = null
    var redirectUrl: String? = null

    internal fun emailAddress(): ClerkResult<String, ClerkErrorResponse> {
        val email = email?.trim().orEmpty()
        return if (email.isEmpty()) ClerkResult.Failure(ClerkErrorResponse("Enter your work email address."))
        else ClerkResult.Success(email)
    }
}
