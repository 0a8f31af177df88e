package com.dradalin.api.user

import kotlinx.serialization.Serializable

/** The signed-in user. */
@Serializable
data class User(val id: String)
