package com.dradalin.api.signup

import kotlinx.serialization.Serializable

/** A sign-up in progress (an OAuth/SSO flow can start one instead of a sign-in). */
@Serializable
data class SignUp(val id: String, val status: String)
