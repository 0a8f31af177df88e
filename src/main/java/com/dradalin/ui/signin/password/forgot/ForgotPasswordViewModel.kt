package com.dradalin.ui.signin.password.forgot

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dradalin.api.Clerk
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.network.serialization.errorMessage
import com.dradalin.api.sso.OAuthProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Where the forgot-password screen's way out stands: a social sign-in that signed in or began a sign-up. */
sealed interface ResetPasswordViewState {
    data object Idle : ResetPasswordViewState
    data object Loading : ResetPasswordViewState
    sealed interface Success : ResetPasswordViewState {
        data class SignIn(val signIn: com.dradalin.api.signin.SignIn) : Success
        data class SignUp(val signUp: com.dradalin.api.signup.SignUp) : Success
    }
    data class Error(val message: String) : ResetPasswordViewState
}

/** Runs the forgot-password screen's social sign-in on the sign-in in progress ([Clerk.signIn]). */
internal class ForgotPasswordViewModel : ViewModel() {
    internal val _state = MutableStateFlow<ResetPasswordViewState>(ResetPasswordViewState.Idle)
    val state: StateFlow<ResetPasswordViewState> = _state.asStateFlow()

    /** Signs in with [provider]; an account that does not exist yet may go on as a sign-up. */
    fun authenticateWithProvider(provider: OAuthProvider) {
        _state.value = ResetPasswordViewState.Loading
        viewModelScope.launch(Dispatchers.IO) { signInWithProvider(Clerk.signIn, provider, transferable = true) }
    }

    fun resetState() {
        _state.value = ResetPasswordViewState.Idle
    }

    internal fun signInWithProviderNoSignIn() {
        _state.value = ResetPasswordViewState.Error("There is no sign-in in progress.")
    }

    internal fun signInWithProviderFailure(failure: ClerkResult.Failure<ClerkErrorResponse>) {
        _state.value = ResetPasswordViewState.Error(failure.errorMessage)
    }
}
