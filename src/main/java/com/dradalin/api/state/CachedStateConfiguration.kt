package com.dradalin.api.state

import kotlinx.serialization.Serializable

/** Configuration context stored with cached state, identifying the Clerk environment it belongs to. */
@Serializable
data class CachedStateConfiguration(val publishableKey: String, val baseUrl: String)
