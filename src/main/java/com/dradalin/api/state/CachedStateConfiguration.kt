package com.dradalin.api.state

/** Configuration context stored with cached state, identifying the Clerk environment it belongs to. */
data class CachedStateConfiguration(val publishableKey: String, val baseUrl: String)
