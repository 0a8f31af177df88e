/*
 * Picks where a one-time code is sent from the email or phone a caller sets, as a CodeChannel
 * whose value is the trimmed address or number.
 */
package com.dradalin.api.auth.builders

import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult

/** Where a one-time code goes. */
sealed interface CodeChannel {
    val value: String

    data class Email(override val value: String) : CodeChannel
    data class Phone(override val value: String) : CodeChannel
}

/** `signInWithOtp { email = … }` or `{ phone = … }`: exactly one of them, not blank. */
class SignInWithOtpBuilder {
    var email: String? = null
    var phone: String? = null

    internal fun channel(): ClerkResult<CodeChannel, ClerkErrorResponse> {
        val email = email?.trim().orEmpty()
        val phone = phone?.trim().orEmpty()
        return when {
            email.isNotEmpty() && phone.isNotEmpty() -> ClerkResult.Failure(ClerkErrorResponse("Use either an email address or a phone number."))
            email.isNotEmpty() -> ClerkResult.Success(CodeChannel.Email(email))
            phone.isNotEmpty() -> ClerkResult.Success(CodeChannel.Phone(phone))
            else -> ClerkResult.Failure(ClerkErrorResponse("Enter your email address."))
        }
    }
}
