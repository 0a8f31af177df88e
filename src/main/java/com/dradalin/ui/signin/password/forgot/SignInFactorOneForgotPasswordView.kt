/*
 * Shows the forgot-password screen in a scrolling, padded column: a title, a prompt, a row of
 * social providers, and one secondary button for each factor that has action text. Below them come
 * any error message and a use-another-method link. Provider taps go to the view model's
 * authenticateWithProvider, and factor taps go to onFactorSelected. The collected state disables
 * the social row while Loading and prints the message of an Error. A Success.SignIn calls
 * onAuthComplete through a LaunchedEffect, while a Success.SignUp does not call it here.
 */
package com.dradalin.ui.signin.password.forgot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dradalin.api.network.model.factor.Factor
import com.dradalin.api.sso.OAuthProvider
import com.dradalin.ui.R
import com.dradalin.ui.core.button.social.ClerkSocialRow
import com.dradalin.ui.core.button.standard.ClerkButton
import com.dradalin.ui.core.button.standard.ClerkButtonConfiguration
import com.dradalin.ui.core.button.standard.ClerkButtonDefaults
import com.dradalin.ui.core.button.standard.ClerkTextButton
import com.dradalin.ui.core.dimens.dp12
import com.dradalin.ui.core.dimens.dp24
import com.dradalin.ui.theme.ClerkMaterialTheme
import com.dradalin.ui.util.TextIconHelper
import kotlinx.collections.immutable.ImmutableList

/**
 * The forgot-password screen of a sign-in's first factor: sign in with one of
 * [supportedExternalOAuthProviders] or another of [factors] instead. A social sign-in that
 * completes calls [onAuthComplete]; [onFactorSelected] takes the chosen factor.
 */
@Composable
internal fun SignInFactorOneForgotPasswordViewImpl(
    factors: ImmutableList<Factor>,
    supportedExternalOAuthProviders: ImmutableList<OAuthProvider>,
    onUseAnotherMethodClicked: () -> Unit,
    modifier: Modifier = Modifier,
    onFactorSelected: (Factor) -> Unit = {},
    viewModel: ForgotPasswordViewModel = viewModel(),
    onAuthComplete: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on state, the effect runs again only when the state changes, so one completed sign-in
    // calls onAuthComplete once rather than on every recomposition.
    LaunchedEffect(state) {
        if (state is ResetPasswordViewState.Success.SignIn) onAuthComplete()
    }
    val context = LocalContext.current
    // The helper supplies both the label and the leading icon for each factor button.
    val helper = TextIconHelper()
    ClerkMaterialTheme {
        Column(
            modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(dp24),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(dp12),
        ) {
            Text(stringResource(R.string.forgot_password), color = ClerkMaterialTheme.colors.foreground, style = ClerkMaterialTheme.typography.titleLarge)
            Text(
                stringResource(R.string.or_sign_in_with_another_method),
                color = ClerkMaterialTheme.colors.mutedForeground,
                style = ClerkMaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            // The row is left out when no provider is supported; during Loading it stays visible
            // but disabled, so a second tap cannot start another sign-in.
            if (supportedExternalOAuthProviders.isNotEmpty()) {
                ClerkSocialRow(
                    providers = supportedExternalOAuthProviders,
                    isEnabled = state !is ResetPasswordViewState.Loading,
                    onClick = viewModel::authenticateWithProvider,
                )
            }
            // A factor for which the helper gives no action text gets no button; return@forEach
            // skips only that factor.
            factors.forEach { factor ->
                val text = helper.actionText(factor, context) ?: return@forEach
                ClerkButton(
                    text = text,
                    onClick = { onFactorSelected(factor) },
                    modifier = Modifier.fillMaxWidth(),
                    configuration = ClerkButtonDefaults.configuration(style = ClerkButtonConfiguration.ButtonStyle.Secondary),
                    icons = ClerkButtonDefaults.icons(leadingIcon = helper.iconResource(factor), leadingIconColor = ClerkMaterialTheme.colors.mutedForeground),
                )
            }
            (state as? ResetPasswordViewState.Error)?.let {
                // Only an Error state shows text here, in the danger colour below the buttons.
                Text(it.message, color = ClerkMaterialTheme.colors.danger, style = ClerkMaterialTheme.typography.bodySmall)
            }
            // This link calls onUseAnotherMethodClicked, which is separate from the
            // onFactorSelected callback the factor buttons use.
            ClerkTextButton(text = stringResource(R.string.use_another_method), onClick = onUseAnotherMethodClicked)
        }
    }
}
