package com.dradalin.api.network.serialization

import com.dradalin.api.network.model.error.ClerkErrorResponse

/** The failure's message for the user: the service's, else the thrown one's, else a plain one. */
val ClerkResult.Failure<ClerkErrorResponse>.errorMessage: String
    get() = error?.message ?: throwable?.message ?: "Something went wrong. Try again."
