package com.dradalin.api.signin

import com.dradalin.api.Clerk
import com.dradalin.api.auth.types.Strategy
import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.model.factor.Factor
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.session.Session
import org.json.JSONArray
import org.json.JSONObject

/**
 * A sign-in in progress; once [status] is "complete" its session is the active one. Until then
 * [supportedFirstFactors] are the ways it can be verified.
 */
data class SignIn(val id: String, val status: String, val identifier: String, val supportedFirstFactors: List<Factor> = emptyList()) {
    class CreateParams {
        sealed interface Strategy {
            data class EmailCode(val emailAddress: String) : Strategy
            data class PhoneCode(val phoneNumber: String) : Strategy
            data class Identifier(val identifier: String) : Strategy
        }
    }

    /** A sign-in finished in the browser; [redirectUrl] is where it comes back to the app. */
    sealed interface AuthenticateWithRedirectParams {
        val redirectUrl: String?

        data class EnterpriseSSO(override val redirectUrl: String?, val emailAddress: String) : AuthenticateWithRedirectParams
    }

    /** Sends a new one-time code. */
    suspend fun prepareFirstFactor(): ClerkResult<SignIn, ClerkErrorResponse> =
        ClerkApi.request("POST", "/sign_ins/$id/prepare_first_factor").map()

    /** Checks the code; the right one completes the sign-in and makes its session the active one. */
    suspend fun attemptFirstFactor(code: String): ClerkResult<SignIn, ClerkErrorResponse> =
        ClerkApi.request("POST", "/sign_ins/$id/attempt_first_factor", JSONObject().put("code", code)).map()

    internal companion object {
        fun ClerkResult<JSONObject, ClerkErrorResponse>.map(): ClerkResult<SignIn, ClerkErrorResponse> = when (this) {
            is ClerkResult.Failure -> this
            is ClerkResult.Success -> {
                value.optJSONObject("session")?.let { Clerk.activate(ClerkApi.json.decodeFromString<Session>(it.toString())) }
                val factors = value.optJSONArray("supported_first_factors") ?: JSONArray()
                // Factors of a strategy this SDK does not know are left out.
                val supported = (0 until factors.length()).map(factors::getJSONObject).mapNotNull { factor ->
                    Strategy.entries.firstOrNull { it.value == factor.optString("strategy") }
                        ?.let { Factor(it, factor.optString("safe_identifier").ifEmpty { null }) }
                }
                ClerkResult.Success(SignIn(value.getString("id"), value.getString("status"), value.optString("identifier"), supported))
            }
        }
    }
}
