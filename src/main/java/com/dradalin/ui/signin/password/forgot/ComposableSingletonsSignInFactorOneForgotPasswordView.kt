package com.dradalin.ui.signin.password.forgot

import androidx.compose.runtime.Composable
import com.dradalin.api.auth.types.Strategy
import com.dradalin.api.network.model.factor.Factor
import com.dradalin.api.sso.OAuthProvider
import com.dradalin.api.ui.ClerkTheme
import com.dradalin.ui.theme.ClerkThemeOverrideProvider
import com.dradalin.ui.theme.DefaultColors
import kotlinx.collections.immutable.persistentListOf

/** Helper class to hold composable lambdas to avoid inflating classes */
@Suppress("ktlint", "detekt")
internal object ComposableSingletonsSignInFactorOneForgotPasswordView {
    // -----------------------
    // Preview lambda
    // -----------------------
    @Suppress("ComposableNaming")
    internal val previewContent: @Composable () -> Unit = {
        val supportedExternalOAuthProviders =
            persistentListOf(
                OAuthProvider.GOOGLE,
                OAuthProvider.FACEBOOK,
                OAuthProvider.APPLE,
            )
        val factors =
            persistentListOf(
                Factor(Strategy.Password),
                Factor(Strategy.Passkey),
                Factor(Strategy.EmailCode),
                Factor(Strategy.PhoneCode, safeIdentifier = "5555550123"),
            )
        SignInFactorOneForgotPasswordViewImpl(
            factors = factors,
            supportedExternalOAuthProviders = supportedExternalOAuthProviders,
            onUseAnotherMethodClicked = {},
        ) {}
    }

    // -----------------------
    // Theme provider lambda
    // -----------------------
    @Suppress("ComposableNaming")
    internal val themedPreview: @Composable () -> Unit = {
        ClerkThemeOverrideProvider(
            clerkTheme = ClerkTheme(colors = DefaultColors.clerk),
            content = previewContent,
        )
    }
}
