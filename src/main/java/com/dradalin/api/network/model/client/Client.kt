package com.dradalin.api.network.model.client

import com.dradalin.api.session.Session
import kotlinx.serialization.Serializable

/** This device's client of the sign-in service: its signed-in [sessions] and the active one. */
@Serializable
data class Client(val sessions: List<Session> = emptyList(), val lastActiveSessionId: String? = null)
