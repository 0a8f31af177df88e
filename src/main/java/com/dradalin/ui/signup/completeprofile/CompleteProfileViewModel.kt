/*
 * Holds the state of a profile-completion update and builds its request. updateSignUp sets Loading
 * and starts updateSignUpCoroutine on the IO dispatcher. showUpdatedSignUp and showUpdateFailure
 * move the state to Success, or to Error with the failure's message. completeProfileUpdateParams
 * sends only what changes: names are trimmed and dropped when blank or equal to the sign-up's, and
 * the consent is dropped once legalAcceptedAt is set. For example, " Ann " against a current first
 * name of Ann trims to Ann and is left out.
 */
package com.dradalin.ui.signup.completeprofile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.network.serialization.errorMessage
import com.dradalin.api.signup.SignUp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Completes a sign-up's profile: the names and the legal consent the service still asks for. */
internal class CompleteProfileViewModel : ViewModel() {
    /**
     * The state goes from Idle to Loading, then to Success with the updated sign-up or to Error
     * with a message.
     */
    sealed interface State {
        data object Idle : State
        data object Loading : State
        data class Success(val signUp: SignUp) : State
        data class Error(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    fun updateSignUp(signUp: SignUp, firstName: String?, lastName: String?, legalAccepted: Boolean?) {
        // Loading is set before launching, so it is already visible when updateSignUp returns.
        _state.value = State.Loading
        viewModelScope.launch(Dispatchers.IO) { updateSignUpCoroutine(signUp, firstName, lastName, legalAccepted) }
    }

    fun showUpdatedSignUp(signUp: SignUp) {
        _state.value = State.Success(signUp)
    }

    fun showUpdateFailure(failure: ClerkResult.Failure<ClerkErrorResponse>) {
        _state.value = State.Error(failure.errorMessage)
    }
}

/** Only what changed is sent: blank names and a consent the sign-up already has are left out. */
internal fun completeProfileUpdateParams(
    currentSignUp: SignUp,
    firstName: String?,
    lastName: String?,
    legalAccepted: Boolean?,
): SignUp.UpdateParams =
    SignUp.UpdateParams(
        firstName = firstName?.trim()?.takeIf { it.isNotEmpty() && it != currentSignUp.firstName },
        lastName = lastName?.trim()?.takeIf { it.isNotEmpty() && it != currentSignUp.lastName },
        legalAccepted = legalAccepted?.takeIf { currentSignUp.legalAcceptedAt == null },
    )
