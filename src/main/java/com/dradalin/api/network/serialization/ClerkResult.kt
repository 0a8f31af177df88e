package com.dradalin.api.network.serialization

/** The outcome of an SDK call: its value, or the error the service (or the SDK) gave. */
sealed interface ClerkResult<out T, out E> {
    data class Success<out T>(val value: T) : ClerkResult<T, Nothing>

    data class Failure<out E>(val error: E?, val throwable: Throwable? = null) : ClerkResult<Nothing, E>
}
