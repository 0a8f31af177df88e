package com.dradalin.ui.auth

/** Where an auth screen's request stands; [AuthStateEffects] acts on the outcomes. */
sealed interface AuthenticationViewState {
    data object Idle : AuthenticationViewState
    data object Loading : AuthenticationViewState
    data object Success : AuthenticationViewState
    data class Error(val message: String) : AuthenticationViewState
}
