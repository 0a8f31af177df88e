package com.dradalin.api.configuration

import com.dradalin.api.network.model.client.Client
import com.dradalin.api.state.CachedStateConfiguration
import kotlinx.serialization.Serializable

/** The client kept across restarts, with the environment ([configuration]) it belongs to. */
@Serializable
data class CachedClerkState(val configuration: CachedStateConfiguration, val client: Client)
