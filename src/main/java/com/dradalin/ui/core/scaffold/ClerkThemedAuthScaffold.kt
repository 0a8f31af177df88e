/*
 * Lays out the shared frame of auth and profile screens: a themed Scaffold holds one scrolling,
 * centred column with a back button, headings, an optional identifier row and then the caller's
 * content. Snackbars come from the caller's host state, so the screen's own logic decides what to
 * show and when. Everything, the back button included, scrolls together.
 */
package com.dradalin.ui.core.scaffold

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.dradalin.ui.R
import com.dradalin.ui.core.dimens.dp24
import com.dradalin.ui.core.dimens.dp4
import com.dradalin.ui.core.spacers.Spacers
import com.dradalin.ui.theme.ClerkMaterialTheme

/**
 * The frame of an auth screen, in the Clerk theme: a back button, the title and subtitle, the
 * identifier the screen is about (with an edit button) when [showIdentifier], then [content],
 * with [snackbarHostState]'s messages at the bottom.
 */
@Composable
fun ClerkThemedAuthScaffold(
    title: String,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    identifier: String? = null,
    showIdentifier: Boolean = false,
    onEditIdentifier: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The theme wraps the whole Scaffold, so every colour and type style read below resolves from
    // it.
    ClerkMaterialTheme {
        // The Scaffold's inner padding is applied before verticalScroll, and the 24 dp side
        // padding after it, inside the scrolling area.
        Scaffold(
            modifier = modifier,
            containerColor = ClerkMaterialTheme.colors.background,
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(horizontal = dp24),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(dp4),
            ) {
                // Aligning to Start overrides the column's centring for this one child, so the
                // back button sits at the leading edge.
                IconButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.back), tint = ClerkMaterialTheme.colors.foreground)
                }
                Text(
                    text = title,
                    color = ClerkMaterialTheme.colors.foreground,
                    style = ClerkMaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                // A null subtitle adds no child at all, so no extra gap appears.
                subtitle?.let {
                    Text(
                        text = it,
                        color = ClerkMaterialTheme.colors.mutedForeground,
                        style = ClerkMaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                }
                // The flag and a non-blank identifier are both needed; inside the branch the smart
                // cast lets identifier pass as a non-null String.
                if (showIdentifier && !identifier.isNullOrBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = identifier,
                            color = ClerkMaterialTheme.colors.foreground,
                            style = ClerkMaterialTheme.typography.bodyMedium,
                        )
                        // The default onEditIdentifier does nothing, so a screen that shows the
                        // identifier must pass a handler for this button to act.
                        IconButton(onClick = onEditIdentifier) {
                            Icon(Icons.Outlined.Edit, stringResource(R.string.edit), tint = ClerkMaterialTheme.colors.mutedForeground)
                        }
                    }
                }
                // This 24 dp spacer adds to the column's 4 dp spacing, which sets the header apart
                // from the content.
                Spacers.Vertical.Spacer24()
                // Content runs in this ColumnScope, so callers can align or weight their children
                // against this column.
                content()
            }
        }
    }
}
