package com.dradalin.ui.signin.code

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dradalin.api.Clerk
import com.dradalin.api.network.model.factor.Factor
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn
import com.dradalin.ui.auth.AuthenticationViewState
import com.dradalin.ui.auth.VerificationUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Sends and checks the codes of the sign-in in progress ([Clerk.signIn]). [state] is the outcome
 * of the sign-in as a whole, [verificationUiState] that of the code last entered.
 */
internal class SignInFactorCodeViewModel : ViewModel() {
    private val _state = MutableStateFlow<AuthenticationViewState>(AuthenticationViewState.Idle)
    val state: StateFlow<AuthenticationViewState> = _state.asStateFlow()

    private val _verificationUiState = MutableStateFlow<VerificationUiState>(VerificationUiState.Idle)
    val verificationUiState: StateFlow<VerificationUiState> = _verificationUiState.asStateFlow()

    /**
     * Sends a new code when [shouldPrepare]. Without it nothing is sent: creating the sign-in
     * already sent the first code.
     */
    fun prepare(factor: Factor, isSecondFactor: Boolean, shouldPrepare: Boolean = false) {
        if (!shouldPrepare) return
        val signIn = signInFor(isSecondFactor) ?: return
        _state.value = AuthenticationViewState.Loading
        viewModelScope.launch {
            _state.value =
                when (val result = signIn.prepareFirstFactor()) {
                    is ClerkResult.Success -> AuthenticationViewState.Idle
                    is ClerkResult.Failure -> AuthenticationViewState.Error(result.error?.message ?: SEND_FAILED)
                }
        }
    }

    /** Checks [code]; the right one completes the sign-in, which makes its session the active one. */
    fun attempt(factor: Factor, isSecondFactor: Boolean, code: String) {
        val signIn = signInFor(isSecondFactor) ?: return
        _verificationUiState.value = VerificationUiState.Verifying
        viewModelScope.launch {
            when (val result = signIn.attemptFirstFactor(code)) {
                is ClerkResult.Success -> {
                    _verificationUiState.value = VerificationUiState.Verified
                    _state.value = AuthenticationViewState.Success
                }
                is ClerkResult.Failure ->
                    _verificationUiState.value = VerificationUiState.Error(result.error?.message ?: CHECK_FAILED)
            }
        }
    }

    fun resetState() {
        _state.value = AuthenticationViewState.Idle
    }

    fun resetVerificationState() {
        _verificationUiState.value = VerificationUiState.Idle
    }

    /**
     * The sign-in the codes belong to. This SDK's sign-in has first factors only, and without a
     * sign-in in progress there is nothing to send or check: either is an error of the view.
     */
    private fun signInFor(isSecondFactor: Boolean): SignIn? {
        val signIn = Clerk.signIn
        if (isSecondFactor || signIn == null) {
            _state.value = AuthenticationViewState.Error(if (isSecondFactor) NO_SECOND_FACTOR else NO_SIGN_IN)
            return null
        }
        return signIn
    }

    private companion object {
        const val SEND_FAILED = "The code could not be sent. Try again."
        const val CHECK_FAILED = "The code could not be checked. Try again."
        const val NO_SECOND_FACTOR = "Second factors are not supported."
        const val NO_SIGN_IN = "No sign-in is in progress. Start again."
    }
}
