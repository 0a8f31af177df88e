/*
 * Runs a provider sign-in as two service requests around one browser visit. A POST creates the
 * sign-in with a redirect URL built from the app's package name, and the verification's external
 * URL is opened through SsoRedirect. The URL the browser returns must start with that redirect URL
 * and carry a rotating token nonce, which a GET then uses to reload the sign-in. A complete
 * sign-in is stored in Clerk.signIn and returned. A transferable one becomes a sign-up only when
 * the caller allows it, and any failed request is returned unchanged.
 */
package com.dradalin.ui.signin

import android.net.Uri
import com.dradalin.api.Clerk
import com.dradalin.api.auth.SsoRedirect
import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn
import com.dradalin.api.signin.SignIn.Companion.map
import com.dradalin.api.signup.SignUp
import com.dradalin.api.sso.OAuthProvider
import com.dradalin.api.sso.OAuthResult
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * Signs in with [provider] through its web page: the service gives the provider's address, the
 * browser runs the consent and comes back, and the sign-in is read again. A completed one is the
 * result; one whose account does not exist yet becomes a sign-up when [transferable].
 */
suspend fun SignIn.authenticateWithRedirect(
    provider: OAuthProvider,
    transferable: Boolean,
): ClerkResult<OAuthResult, ClerkErrorResponse> {
    val redirectUrl = "${Clerk.context.packageName}://oauth-callback"
    val body = JSONObject().put("strategy", provider.strategy).put("redirect_url", redirectUrl).put("identifier", identifier)
    val created =
        when (val result = ClerkApi.request("POST", "/sign_ins", body)) {
            is ClerkResult.Failure -> return result
            is ClerkResult.Success -> result.value
        }
    val verification = created.optJSONObject("first_factor_verification")
    val providerUrl =
        verification?.optString("external_verification_redirect_url").orEmpty().ifEmpty {
            return ClerkResult.Failure(ClerkErrorResponse("The sign-in service gave no address for ${provider.providerName}."))
        }
    // Anything SsoRedirect.open throws is kept as the second argument of the Failure.
    val cameBack = runCatching { SsoRedirect.open(providerUrl) }.getOrElse {
        return ClerkResult.Failure(ClerkErrorResponse("The browser did not come back from ${provider.providerName}."), it)
    }
    val nonce = cameBack.getQueryParameter("rotating_token_nonce")
    // Both checks must pass: a URL with another prefix, or one without the nonce, stops the flow
    // before the sign-in is read again.
    if (!cameBack.toString().startsWith(redirectUrl) || nonce == null) return ClerkResult.Failure(ClerkErrorResponse("The sign-in was not completed."))

    val current =
        when (val result = ClerkApi.request("GET", "/sign_ins/${created.getString("id")}?rotating_token_nonce=${Uri.encode(nonce)}")) {
            is ClerkResult.Failure -> return result
            is ClerkResult.Success -> result.value
        }
    if (current.optString("status") == "complete") {
        // map turns the raw JSON into a SignIn, and only a successful mapping is stored as the
        // sign-in in progress.
        return when (val signIn = ClerkResult.Success(current).map()) {
            is ClerkResult.Success -> ClerkResult.Success(OAuthResult(signIn = signIn.value.also { Clerk.signIn = it }))
            is ClerkResult.Failure -> signIn
        }
    }
    val isTransferable = current.optJSONObject("first_factor_verification")?.optString("status") == "transferable"
    // The service's transferable status and the caller's permission are both required; if either
    // is missing, the flow ends here.
    if (!isTransferable || !transferable) return ClerkResult.Failure(ClerkErrorResponse("The sign-in with ${provider.providerName} was not completed."))
    return when (val result = ClerkApi.request("POST", "/sign_ups", JSONObject().put("transfer", true))) {
        is ClerkResult.Failure -> result
        is ClerkResult.Success -> ClerkResult.Success(OAuthResult(signUp = signUpJson.decodeFromString(SignUp.serializer(), result.value.toString())))
    }
}

/**
 * ignoreUnknownKeys lets the sign-up response carry fields that SignUp does not declare without
 * failing the decode.
 */
private val signUpJson = Json { ignoreUnknownKeys = true }
