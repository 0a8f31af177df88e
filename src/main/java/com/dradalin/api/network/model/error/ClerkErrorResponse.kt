package com.dradalin.api.network.model.error

/** An error the sign-in service answered (its `error` text), or one the SDK found before asking. */
data class ClerkErrorResponse(val message: String)
