/*
 * Hands Google One Tap sign-in to a new GoogleSignInService made for each call, forwarding the
 * transferable flag.
 */
package com.dradalin.api.auth

import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.sso.GoogleSignInService
import com.dradalin.api.sso.OAuthResult

internal suspend fun signInWithGoogleOneTap(
    transferable: Boolean
): ClerkResult<OAuthResult, ClerkErrorResponse> {
    return GoogleSignInService().signInWithGoogle(transferable)
}
