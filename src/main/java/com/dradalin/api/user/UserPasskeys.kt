package com.dradalin.api.user

import com.dradalin.api.Clerk
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.passkeys.Passkey
import com.dradalin.api.passkeys.PasskeyService
import org.json.JSONObject

/**
 * Adds a passkey to this user's account: the service gives the registration options, the device's
 * credential store creates the key, and the service verifies it.
 */
suspend fun User.createPasskey(): ClerkResult<Passkey, ClerkErrorResponse> {
    val device = PasskeyService.credentialManager ?: return PasskeyService.unavailable()
    val session = Clerk.session?.takeIf { it.user.id == id } ?: return ClerkResult.Failure(ClerkErrorResponse("Sign in to add a passkey."))
    return when (val result = PasskeyService.register(session) { request -> device.createPasskey(request) }) {
        is ClerkResult.Failure -> result
        is ClerkResult.Success -> ClerkResult.Success(result.value.toPasskey())
    }
}

private fun JSONObject.toPasskey() =
    Passkey(
        id = getString("id"),
        name = optString("name"),
        createdAt = optLong("created_at"),
        updatedAt = optLong("updated_at"),
        lastUsedAt = if (isNull("last_used_at") || !has("last_used_at")) null else optLong("last_used_at"),
    )
