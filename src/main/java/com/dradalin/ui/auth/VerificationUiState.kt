package com.dradalin.ui.auth

import com.dradalin.ui.core.input.VerificationState

/** Where a code the user entered stands: not yet sent, being checked, accepted, or refused. */
sealed interface VerificationUiState {
    data object Idle : VerificationUiState
    data object Verifying : VerificationUiState
    data object Verified : VerificationUiState
    data class Error(val message: String) : VerificationUiState
}

/** The state a code input field shows for this one. */
fun VerificationUiState.verificationState(): VerificationState =
    when (this) {
        VerificationUiState.Idle -> VerificationState.Default
        VerificationUiState.Verifying -> VerificationState.Verifying
        VerificationUiState.Verified -> VerificationState.Verified
        is VerificationUiState.Error -> VerificationState.Error(message)
    }
