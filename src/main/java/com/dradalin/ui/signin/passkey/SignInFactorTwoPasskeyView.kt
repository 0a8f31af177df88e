package com.dradalin.ui.signin.passkey

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dradalin.api.auth.types.Strategy
import com.dradalin.api.network.model.factor.Factor
import com.dradalin.api.ui.ClerkTheme
import com.dradalin.ui.auth.PreviewAuthStateProvider
import com.dradalin.ui.theme.ClerkThemeOverrideProvider

/**
 * Public API composable that handles the second factor passkey verification in the sign-in flow.
 *
 * @param factor The second factor authentication factor that triggered this screen.
 * @param modifier Optional modifier for customizing the layout.
 * @param clerkTheme Optional custom theme for this component.
 * @param onAuthComplete Callback invoked when authentication is successfully completed.
 */
@Composable
fun SignInFactorTwoPasskeyView(
    factor: Factor,
    modifier: Modifier = Modifier,
    clerkTheme: ClerkTheme? = null,
    onAuthComplete: () -> Unit,
) = ClerkThemeOverrideProvider(clerkTheme = clerkTheme) {
    // The second-factor screen reuses the factor-one passkey implementation; only
    // showAlternativeMethods = true differs, so this screen always offers other methods.
    SignInFactorOnePasskeyViewImpl(
        factor = factor,
        modifier = modifier,
        showAlternativeMethods = true,
        onAuthComplete = onAuthComplete,
    )
}

@Composable
private fun Preview() {
    PreviewAuthStateProvider {
        // Preview only: the factor carries just a strategy and a masked identifier, and completion
        // is a no-op.
        val factor =
            Factor(
                Strategy.Passkey,
                safeIdentifier = "user@mail.example",
            )
        SignInFactorTwoPasskeyView(factor = factor) {}
    }
}
