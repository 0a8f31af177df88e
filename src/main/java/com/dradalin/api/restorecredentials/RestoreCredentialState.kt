package com.dradalin.api.restorecredentials

import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of restore-passkey flow state.
 *
 * - [signInAttempted]: whether the sign-in attempt has already been made.
 * - [deviceKeyUserId]: the user the [signInAttempted] flag is bound to.
 * - [createdPasskey]: the passkey created for the current user, if any.
 * - [pendingSignInId]: the id of a sign-in still in progress, if any.
 * - [restoredSessionId]: the id of the most recently restored session, if any.
 */
@Serializable
internal data class RestoreCredentialState(
    val signInAttempted: Boolean = false,
    val deviceKeyUserId: String? = null,
    val createdPasskey: RestorePasskey? = null,
    val pendingSignInId: String? = null,
    val restoredSessionId: String? = null
)
