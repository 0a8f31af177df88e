/*
 * Starts a one-time-code sign-in. The code channel resolved from the builder block picks the
 * email-code or phone-code strategy for createSignIn on this Auth.
 */
package com.dradalin.api.auth

import com.dradalin.api.auth.builders.CodeChannel
import com.dradalin.api.auth.builders.SignInWithOtpBuilder
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn

internal suspend fun Auth.signInWithOtp(
    block: SignInWithOtpBuilder.() -> Unit
): ClerkResult<SignIn, ClerkErrorResponse> {
    val builder = SignInWithOtpBuilder().apply(block)
    // A Failure from channel() is returned as is, and no sign-in is created.
    return when (val channel = builder.channel()) {
        is ClerkResult.Failure -> channel
        is ClerkResult.Success ->
            createSignIn(
                this,
                when (val codeChannel = channel.value) {
                    is CodeChannel.Email ->
                        SignIn.CreateParams.Strategy.EmailCode(emailAddress = codeChannel.value)
                    is CodeChannel.Phone ->
                        SignIn.CreateParams.Strategy.PhoneCode(phoneNumber = codeChannel.value)
                },
            )
    }
}
