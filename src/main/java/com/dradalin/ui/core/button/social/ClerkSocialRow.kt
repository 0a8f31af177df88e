package com.dradalin.ui.core.button.social

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dradalin.api.sso.OAuthProvider
import com.dradalin.api.ui.ClerkTheme
import com.dradalin.ui.core.dimens.dp8
import kotlinx.collections.immutable.ImmutableList

/**
 * The social buttons of [providers]: one provider gets a full-width button with its name; more
 * share the rows as icon buttons, [MAX_PER_ROW] to a row, wrapping onto further rows.
 */
@Composable
fun ClerkSocialRow(
    providers: ImmutableList<OAuthProvider>,
    modifier: Modifier = Modifier,
    isEnabled: Boolean = true,
    onClick: (OAuthProvider) -> Unit = {},
    clerkTheme: ClerkTheme? = null,
) {
    if (providers.size == 1) {
        ClerkSocialButton(providers.first(), Modifier.fillMaxWidth().then(modifier), isEnabled, onClick = onClick, clerkTheme = clerkTheme)
        return
    }
    // A weight reaches only a direct child of a Row, so each button sits in a weighted Box.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(dp8)) {
        providers.chunked(MAX_PER_ROW).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(dp8)) {
                row.forEach { provider ->
                    Box(Modifier.weight(1f)) {
                        ClerkSocialButton(
                            provider = provider,
                            isEnabled = isEnabled,
                            forceIconOnly = true,
                            onClick = onClick,
                            clerkTheme = clerkTheme,
                            expandIconWidth = true,
                        )
                    }
                }
            }
        }
    }
}

private const val MAX_PER_ROW = 3
