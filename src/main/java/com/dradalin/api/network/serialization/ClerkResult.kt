package com.dradalin.api.network.serialization

import com.dradalin.api.network.model.error.ClerkErrorResponse

/** The outcome of an SDK call: its value, or the error the service (or the SDK) gave. */
sealed interface ClerkResult<out T, out E> {
    /** [tags] are the response's tags, kept when a value is wrapped in another result. */
    data class Success<out T>(val value: T, val tags: Map<String, String> = emptyMap()) : ClerkResult<T, Nothing>

    data class Failure<out E>(val error: E?, val throwable: Throwable? = null) : ClerkResult<Nothing, E>

    companion object {
        /** A failure the service did not answer: something thrown (or cancelled) on the way. */
        fun unknownFailure(cause: Throwable): Failure<ClerkErrorResponse> =
            Failure(ClerkErrorResponse(cause.message ?: "Something went wrong. Try again."), cause)
    }
}

