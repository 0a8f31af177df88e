package com.dradalin.api.auth.types

/** Who issued an ID token given to `signInWithIdToken`. */
enum class IdTokenProvider {
    GOOGLE,
}
