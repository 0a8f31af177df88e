package com.dradalin.api.signup

import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.json.JSONObject

/** A sign-up in progress, as the sign-in service answers it. */
@Serializable
data class SignUp(
    val id: String,
    val status: String,
    @SerialName("email_address") val emailAddress: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("legal_accepted_at") val legalAcceptedAt: Long? = null,
) {
    /** What [update] changes; a null field is left as it is. */
    data class UpdateParams(val firstName: String? = null, val lastName: String? = null, val legalAccepted: Boolean? = null)

    internal companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}

/** Sends [params] to the service and answers the sign-up as it now stands. */
suspend fun SignUp.update(params: SignUp.UpdateParams): ClerkResult<SignUp, ClerkErrorResponse> {
    val body = JSONObject()
    params.firstName?.let { body.put("first_name", it) }
    params.lastName?.let { body.put("last_name", it) }
    params.legalAccepted?.let { body.put("legal_accepted", it) }
    return when (val result = ClerkApi.request("PATCH", "/sign_ups/$id", body)) {
        is ClerkResult.Success -> ClerkResult.Success(SignUp.json.decodeFromString(SignUp.serializer(), result.value.toString()))
        is ClerkResult.Failure -> result
    }
}
