package com.dradalin.api.auth

import android.content.Intent
import android.net.Uri
import com.dradalin.api.Clerk
import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn
import com.dradalin.api.signin.SignIn.Companion.map
import com.dradalin.api.sso.OAuthResult
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

/**
 * Starts a sign-in that the identity provider finishes in the browser, then waits for the browser
 * to come back to the redirect URL with the service's nonce and completes the sign-in with it.
 */
internal suspend fun authenticateSignInWithRedirect(
    auth: Auth,
    params: SignIn.AuthenticateWithRedirectParams,
    transferable: Boolean,
): ClerkResult<OAuthResult, ClerkErrorResponse> {
    val redirectUrl = params.redirectUrl ?: "${Clerk.context.packageName}://callback"
    val body = when (params) {
        is SignIn.AuthenticateWithRedirectParams.EnterpriseSSO ->
            JSONObject().put("strategy", "enterprise_sso").put("identifier", params.emailAddress)
    }.put("redirect_url", redirectUrl).put("transfer", transferable)
    val created = when (val result = ClerkApi.request("POST", "/sign_ins", body)) {
        is ClerkResult.Failure -> return result
        is ClerkResult.Success -> result.value
    }
    val url = created.getJSONObject("first_factor_verification").getString("external_verification_redirect_url")
    val callback = SsoRedirect.open(url)
    val nonce = callback.getQueryParameter("rotating_token_nonce")
        ?: return ClerkResult.Failure(ClerkErrorResponse("The sign-in did not come back from the identity provider."))
    return when (val signIn = ClerkApi.request("GET", "/sign_ins/${created.getString("id")}?rotating_token_nonce=${Uri.encode(nonce)}").map()) {
        is ClerkResult.Failure -> signIn
        is ClerkResult.Success -> ClerkResult.Success(OAuthResult(signIn = signIn.value), signIn.tags)
    }
}

/** The browser step of a redirect sign-in: the callback deep link the app receives ends it. */
internal object SsoRedirect {
    private var pending: CompletableDeferred<Uri>? = null

    /** Opens [url] in the browser and waits for [complete]. */
    suspend fun open(url: String): Uri {
        val callback = CompletableDeferred<Uri>().also { pending = it }
        Clerk.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return callback.await()
    }

    /** Called with the redirect URL the browser came back to. */
    fun complete(uri: Uri) {
        pending?.complete(uri)
        pending = null
    }
}
