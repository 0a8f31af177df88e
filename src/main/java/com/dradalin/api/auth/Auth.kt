package com.dradalin.api.auth

import com.dradalin.api.Clerk
import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn
import com.dradalin.api.signin.SignIn.Companion.map
import org.json.JSONObject

/** The SDK's sign-in calls (`Clerk.auth.signInWithOtp { email = … }` and the others). */
class Auth internal constructor()

internal suspend fun createSignIn(auth: Auth, strategy: SignIn.CreateParams.Strategy): ClerkResult<SignIn, ClerkErrorResponse> {
    val body = when (strategy) {
        is SignIn.CreateParams.Strategy.EmailCode -> JSONObject().put("identifier", strategy.emailAddress).put("strategy", "email_code")
        is SignIn.CreateParams.Strategy.PhoneCode -> JSONObject().put("identifier", strategy.phoneNumber).put("strategy", "phone_code")
        is SignIn.CreateParams.Strategy.Identifier -> JSONObject().put("identifier", strategy.identifier)
    }
    // A sign-in that was created becomes the one in progress, for the views that go on with it.
    return ClerkApi.request("POST", "/sign_ins", body).map().also { if (it is ClerkResult.Success) Clerk.signIn = it.value }
}
