package com.dradalin.api.network.model.factor

import com.dradalin.api.auth.types.Strategy

/**
 * One way to verify a sign-in: its strategy and, when the service gives it, the identifier the
 * code goes to (an email address or a phone number).
 */
data class Factor(val strategyType: Strategy, val safeIdentifier: String? = null)
