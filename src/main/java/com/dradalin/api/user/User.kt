package com.dradalin.api.user

/** The signed-in user. */
data class User(val id: String)
