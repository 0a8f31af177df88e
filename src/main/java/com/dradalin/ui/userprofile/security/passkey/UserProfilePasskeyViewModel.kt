/*
 * Runs the add-passkey flow as a StateFlow that the UI collects. createPasskey moves to Loading
 * and starts the work in viewModelScope, and resetState returns to Idle.
 */
package com.dradalin.ui.userprofile.security.passkey

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dradalin.api.user.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Adds a passkey to the signed-in user's account from the profile's security section. */
internal class UserProfilePasskeyViewModel : ViewModel() {
    sealed interface State {
        data object Idle : State
        data object Loading : State
        data object Success : State
        data class Error(val message: String) : State
    }

    /**
     * Internal, so createPasskeyAndReport, which is handed this view model, can set the outcome.
     */
    internal val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    fun createPasskey(user: User) {
        // Set before launching, so the UI shows Loading at once.
        _state.value = State.Loading
        viewModelScope.launch { createPasskeyAndReport(user, this@UserProfilePasskeyViewModel) }
    }

    fun resetState() {
        _state.value = State.Idle
    }
}
