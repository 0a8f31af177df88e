/*
 * Verifies the sign-in in progress with a passkey. The composable collects the view model's state
 * and hands it to AuthStateEffects with a remembered snackbar host and resetState. Its Continue
 * button calls authenticate and shows loading while the state is Loading. authenticate prepares
 * the passkey factor, passes the returned nonce to the device credential manager, sends the
 * credential to attempt_first_factor, and on success stores the mapped sign-in in Clerk.signIn.
 * Failures that the credential-flow helpers mark as suppressed return the view to Idle instead of
 * showing an error.
 */
package com.dradalin.ui.signin.passkey

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dradalin.api.Clerk
import com.dradalin.api.credentials.resolvedCredentialFlowMessage
import com.dradalin.api.credentials.shouldSuppressCredentialFlowError
import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.model.factor.Factor
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.passkeys.PasskeyService
import com.dradalin.api.signin.SignIn.Companion.map
import com.dradalin.ui.R
import com.dradalin.ui.auth.AuthStateEffects
import com.dradalin.ui.auth.AuthenticationViewState
import com.dradalin.ui.core.button.standard.ClerkButton
import com.dradalin.ui.core.button.standard.ClerkTextButton
import com.dradalin.ui.core.composition.LocalAuthState
import com.dradalin.ui.core.scaffold.ClerkThemedAuthScaffold
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Verifies the sign-in in progress with a passkey: Continue asks the device's credential store to
 * sign the service's challenge. [showAlternativeMethods] offers the other ways to verify.
 */
@Composable
internal fun SignInFactorOnePasskeyViewImpl(
    factor: Factor,
    modifier: Modifier = Modifier,
    showAlternativeMethods: Boolean = false,
    viewModel: SignInFactorPasskeyViewModel = viewModel(),
    onAuthComplete: () -> Unit,
) {
    val authState = LocalAuthState.current
    val state by viewModel.state.collectAsStateWithLifecycle()
    // remember keeps one snackbar host across recompositions, so a message already queued on it is
    // not dropped.
    val snackbarHostState = remember { SnackbarHostState() }
    // The view model's resetState is handed over as the way back to Idle.
    AuthStateEffects(authState, state, snackbarHostState, onAuthComplete, viewModel::resetState)
    ClerkThemedAuthScaffold(
        title = stringResource(R.string.use_your_passkey),
        subtitle = stringResource(R.string.passkey_subtitle),
        snackbarHostState = snackbarHostState,
        onBack = authState::navigateBack,
        modifier = modifier,
        identifier = factor.safeIdentifier,
        showIdentifier = true,
    ) {
        ClerkButton(
            text = stringResource(R.string.continue_text),
            onClick = viewModel::authenticate,
            modifier = Modifier.fillMaxWidth(),
            isLoading = state is AuthenticationViewState.Loading,
        )
        // showAlternativeMethods both shows this button and is passed on to the navigation call.
        if (showAlternativeMethods) {
            ClerkTextButton(
                text = stringResource(R.string.use_another_method),
                onClick = { authState.navigateToAlternativeMethods(factor, showAlternativeMethods) },
            )
        }
    }
}

/** Signs the sign-in in progress ([Clerk.signIn]) in with a passkey. */
internal class SignInFactorPasskeyViewModel : ViewModel() {
    private val _state = MutableStateFlow<AuthenticationViewState>(AuthenticationViewState.Idle)
    val state = _state.asStateFlow()

    fun authenticate() {
        // Both guards set an Error and return before Loading is set, so no request starts without
        // a sign-in and a credential manager.
        val signIn = Clerk.signIn ?: run { _state.value = AuthenticationViewState.Error("There is no sign-in in progress."); return }
        val device = PasskeyService.credentialManager ?: run { _state.value = AuthenticationViewState.Error(PasskeyService.unavailable().resolvedCredentialFlowMessage); return }
        _state.value = AuthenticationViewState.Loading
        viewModelScope.launch {
            // Each step either leaves this block early with return@run and its Failure, or passes
            // its value on; the first failure is the one reported.
            val result: ClerkResult<Any, ClerkErrorResponse> = run {
                val prepared =
                    when (val r = ClerkApi.request("POST", "/sign_ins/${signIn.id}/prepare_first_factor", JSONObject().put("strategy", "passkey"))) {
                        is ClerkResult.Failure -> return@run r
                        is ClerkResult.Success -> r.value
                    }
                // The verification's nonce is what getPasskey receives as its options; when it is
                // missing, the empty string is sent instead.
                val options = prepared.optJSONObject("first_factor_verification")?.optString("nonce").orEmpty()
                // A Success with a null credential is turned into a Failure saying that no passkey
                // is saved on the device.
                val credential =
                    when (val answer = PasskeyService.call { device.getPasskey(options, false) }) {
                        is ClerkResult.Failure -> return@run answer
                        is ClerkResult.Success -> answer.value ?: return@run ClerkResult.Failure(ClerkErrorResponse("No passkey for this app is saved on this device."))
                    }
                val body = JSONObject().put("strategy", "passkey").put("public_key_credential", credential)
                // map decodes the attempt response into a SignIn, which replaces Clerk.signIn
                // before the state reports Success.
                ClerkApi.request("POST", "/sign_ins/${signIn.id}/attempt_first_factor", body).map()
                    .also { if (it is ClerkResult.Success) Clerk.signIn = it.value }
            }
            // A suppressed credential-flow failure goes back to Idle with no message, so Continue
            // can be pressed again.
            _state.value =
                when (result) {
                    is ClerkResult.Success -> AuthenticationViewState.Success
                    is ClerkResult.Failure ->
                        if (result.shouldSuppressCredentialFlowError) AuthenticationViewState.Idle
                        else AuthenticationViewState.Error(result.resolvedCredentialFlowMessage)
                }
        }
    }

    fun resetState() {
        _state.value = AuthenticationViewState.Idle
    }
}
