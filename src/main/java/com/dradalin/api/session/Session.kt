package com.dradalin.api.session

import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.user.User
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A signed-in session of [user], with the organization active in it (an id among the user's memberships). */
@Serializable
data class Session(val id: String, val user: User, @SerialName("last_active_organization_id") val lastActiveOrganizationId: String? = null)

/** A short-lived token for the app's own backend, sent as `Authorization: Bearer`. */
data class TokenResource(val jwt: String)

suspend fun Session.fetchToken(): ClerkResult<TokenResource, ClerkErrorResponse> =
    when (val result = ClerkApi.request("POST", "/sessions/$id/tokens")) {
        is ClerkResult.Success -> ClerkResult.Success(TokenResource(result.value.getString("jwt")))
        is ClerkResult.Failure -> result
    }
