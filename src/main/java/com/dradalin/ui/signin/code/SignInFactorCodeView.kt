/*
 * Renders the sign-in screen where a user enters a one-time code for a factor, feeding a view
 * model's state flows into a themed scaffold and a code input field. The public entry applies an
 * optional theme override and then calls the implementation. The implementation collects the view
 * model's screen state and verification state, starts preparation on first composition, and passes
 * the screen state to the shared auth effects. Each edit of the code clears any earlier error and
 * submits the code once it is six characters long, while resend calls prepare again. Whether the
 * identifier and the alternative-method button appear depends on the factor's strategy and on
 * locks held in the shared auth state.
 */
package com.dradalin.ui.signin.code

import android.content.res.Configuration.UI_MODE_NIGHT_YES
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dradalin.api.auth.types.Strategy
import com.dradalin.api.network.model.factor.Factor
import com.dradalin.api.ui.ClerkTheme
import com.dradalin.ui.R
import com.dradalin.ui.auth.AuthStateEffects
import com.dradalin.ui.auth.VerificationUiState
import com.dradalin.ui.auth.verificationState
import com.dradalin.ui.core.button.standard.ClerkTextButton
import com.dradalin.ui.core.composition.LocalAuthState
import com.dradalin.ui.core.input.ClerkCodeInputField
import com.dradalin.ui.core.scaffold.ClerkThemedAuthScaffold
import com.dradalin.ui.core.spacers.Spacers
import com.dradalin.ui.signin.clienttrust.ClientTrustWarningMessage
import com.dradalin.ui.theme.ClerkMaterialTheme
import com.dradalin.ui.theme.ClerkThemeOverrideProvider

@Composable
public fun SignInFactorCodeView(
    factor: Factor,
    modifier: Modifier = Modifier,
    isSecondFactor: Boolean = false,
    isClientTrust: Boolean = false,
    clerkTheme: ClerkTheme? = null,
    onAuthComplete: () -> Unit,
) {
    ClerkThemeOverrideProvider(clerkTheme) {
        SignInFactorCodeViewImpl(
            factor = factor,
            modifier = modifier,
            isSecondFactor = isSecondFactor,
            isClientTrust = isClientTrust,
            onAuthComplete = onAuthComplete,
        )
    }
}

@Composable
private fun SignInFactorCodeViewImpl(
    factor: Factor,
    modifier: Modifier = Modifier,
    isSecondFactor: Boolean = false,
    isClientTrust: Boolean = false,
    viewModel: SignInFactorCodeViewModel = viewModel(),
    onAuthComplete: () -> Unit,
) {
    val authState = LocalAuthState.current
    val viewState by viewModel.state.collectAsStateWithLifecycle()
    val verificationTextState by viewModel.verificationUiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so this runs once when the screen enters composition and not on
    // recomposition. A later change to factor or isSecondFactor does not run it again.
    LaunchedEffect(Unit) { viewModel.prepare(factor, isSecondFactor) }
    AuthStateEffects(
        authState = authState,
        viewState = viewState,
        snackbarHostState = snackbarHostState,
        onAuthComplete = onAuthComplete,
    ) {
        // This trailing callback given to AuthStateEffects clears the screen state and the
        // verification state together, in the same order used after a failed attempt.
        viewModel.resetState()
        viewModel.resetVerificationState()
    }

    // For example, a PhoneCode factor with authStartPhoneNumberLocked true gives true, which hides
    // the identifier on a first factor. Any strategy other than phone or email code gives false,
    // so the identifier is shown.
    val isPrefilledFlowCompleted =
        when (factor.strategyType) {
            Strategy.PhoneCode -> authState.authStartPhoneNumberLocked
            Strategy.EmailCode -> authState.authStartIdentifierLocked
            else -> false
        }
    // A first factor whose identifier was locked at auth start must not offer identifier editing
    val showIdentifier = isSecondFactor || !isPrefilledFlowCompleted
    ClerkThemedAuthScaffold(
        title = SignInFactorCodeUiHelper.titleForStrategy(factor),
        modifier = modifier,
        snackbarHostState = snackbarHostState,
        onBack = { authState.navigateBack() },
        subtitle = SignInFactorCodeUiHelper.subtitleForStrategy(factor),
        identifier = factor.safeIdentifier,
        showIdentifier = showIdentifier,
        onEditIdentifier = authState::navigateToAuthStartForIdentifierEdit,
    ) {
        if (isClientTrust) {
            ClientTrustWarningMessage()
        }
        // The resend callback passes shouldPrepare = true explicitly, while the first-composition
        // call relies on the parameter's default.
        SignInCodeInput(
            factor = factor,
            verificationTextState = verificationTextState,
            onTextChange = { text ->
                handleCodeTextChange(text, verificationTextState, viewModel, factor, isSecondFactor)
            },
            onClickResend = { viewModel.prepare(factor, isSecondFactor, shouldPrepare = true) },
        )
        Spacers.Vertical.Spacer24()
        // The helper decides from the factor alone whether the button to switch methods is
        // offered.
        if (SignInFactorCodeUiHelper.showUseAnotherMethod(factor)) {
            UseAnotherMethodButton(factor = factor, isSecondFactor = isSecondFactor)
        }
    }
}

@Composable
private fun UseAnotherMethodButton(
    factor: Factor,
    isSecondFactor: Boolean,
) {
    val authState = LocalAuthState.current
    ClerkTextButton(
        text = stringResource(R.string.use_another_method),
        onClick = { authState.navigateToAlternativeMethods(factor, isSecondFactor) },
        modifier = Modifier.testTag("clerk.auth.signIn.useAnotherMethod"),
    )
}

/**
 * Runs on every edit of the code field. It checks the verification state captured at the last
 * recomposition, not a fresh value.
 */
private fun handleCodeTextChange(
    code: String,
    verificationTextState: VerificationUiState,
    viewModel: SignInFactorCodeViewModel,
    factor: Factor,
    isSecondFactor: Boolean,
) {
    // Typing after a failed attempt clears the error before any new attempt, so the field leaves
    // its error state as soon as the user edits.
    if (verificationTextState is VerificationUiState.Error) {
        viewModel.resetState()
        viewModel.resetVerificationState()
    }

    // The length check is exact: five or seven characters do nothing, while six submits. Every
    // later edit that lands back on six characters submits again.
    if (code.length == VERIFICATION_CODE_LENGTH) {
        viewModel.attempt(factor, isSecondFactor, code)
    }
}

@Composable
private fun SignInCodeInput(
    factor: Factor,
    verificationTextState: VerificationUiState,
    onTextChange: (String) -> Unit,
    onClickResend: () -> Unit,
) {
    ClerkCodeInputField(
        modifier = Modifier.testTag("clerk.auth.signIn.code"),
        verificationState = verificationTextState.verificationState(),
        onTextChange = onTextChange,
        onClickResend = onClickResend,
        showResend =
            SignInFactorCodeUiHelper.showResend(
                factor = factor,
                verificationState = verificationTextState.verificationState(),
            ),
    )
}

/**
 * The code length at which input is submitted automatically; nothing else checks the entered
 * characters.
 */
private const val VERIFICATION_CODE_LENGTH = 6

/**
 * Previews the screen in light and night mode using an EmailCode factor with default flags.
 */
@Preview(showBackground = true, widthDp = 300, heightDp = 600)
@Preview(showBackground = true, widthDp = 300, heightDp = 600, uiMode = UI_MODE_NIGHT_YES)
@Composable
private fun PreviewSignInFactorCodeView() {
    ClerkMaterialTheme {
        SignInFactorCodeView(
            factor = Factor(Strategy.EmailCode),
            onAuthComplete = {},
        )
    }
}
