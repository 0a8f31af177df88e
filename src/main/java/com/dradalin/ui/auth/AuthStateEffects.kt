package com.dradalin.ui.auth

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Acts on an auth screen's outcome: a success calls [onAuthComplete], an error shows its message
 * in the snackbar. Either way [onReset] runs after, so the outcome is handled once (the view model
 * outlives the screen, and an equal error again must show again). [authState] is the flow the
 * screen belongs to; a completed sign-in ends it through [onAuthComplete].
 */
@Composable
internal fun AuthStateEffects(
    authState: AuthState,
    viewState: AuthenticationViewState,
    snackbarHostState: SnackbarHostState,
    onAuthComplete: () -> Unit,
    onReset: () -> Unit,
) {
    LaunchedEffect(viewState) {
        when (viewState) {
            AuthenticationViewState.Success -> onAuthComplete()
            is AuthenticationViewState.Error -> snackbarHostState.showSnackbar(viewState.message)
            AuthenticationViewState.Idle,
            AuthenticationViewState.Loading -> return@LaunchedEffect
        }
        onReset()
    }
}
