package com.dradalin.api.passkeys

/** A passkey of the signed-in user; times are epoch milliseconds, [lastUsedAt] null until first used. */
data class Passkey(
    val id: String,
    val name: String,
    val createdAt: Long,
    val updatedAt: Long,
    val lastUsedAt: Long? = null,
)
