package com.dradalin.ui.core.button.social

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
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
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(dp8),
        verticalArrangement = Arrangement.spacedBy(dp8),
        maxItemsInEachRow = MAX_PER_ROW,
    ) {
        providers.forEach { provider ->
            ClerkSocialButton(
                provider = provider,
                modifier = Modifier.weight(1f),
                isEnabled = isEnabled,
                forceIconOnly = true,
                onClick = onClick,
                clerkTheme = clerkTheme,
                expandIconWidth = true,
            )
        }
    }
}

private const val MAX_PER_ROW = 3
