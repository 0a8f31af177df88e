/*
 * Renders one row of a user's passkey list. The left column shows the name, the relative creation
 * time and, when present, the relative last-used time. A flexible spacer pushes an overflow menu
 * to the right edge, and the menu's Rename and Remove entries call back into the caller's
 * handlers. The row applies the theme itself, so its colours and type come from that theme. A
 * preview renders it with fixed sample data and no-op callbacks.
 */
package com.dradalin.ui.userprofile.security.passkey

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.dradalin.api.passkeys.Passkey
import com.dradalin.ui.R
import com.dradalin.ui.core.extensions.formattedRelativeDateTime
import com.dradalin.ui.core.menu.DropDownItem
import com.dradalin.ui.core.menu.ItemMoreMenu
import com.dradalin.ui.core.spacers.Spacers
import com.dradalin.ui.theme.ClerkMaterialTheme
import kotlinx.collections.immutable.persistentListOf

@Composable
fun UserProfilePasskeyRow(
    passkey: Passkey,
    onClickRename: () -> Unit,
    onClickRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {

    ClerkMaterialTheme {
        // The caller's modifier is chained after fillMaxWidth and background, so any padding it
        // adds falls inside the painted background.
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .background(ClerkMaterialTheme.colors.background)
                    .then(modifier),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Left content
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = passkey.name,
                    color = ClerkMaterialTheme.colors.foreground,
                    style = ClerkMaterialTheme.typography.bodyLarge,
                )
                // The gap is placed only between the name and the detail lines; the detail lines
                // sit directly on top of each other.
                Spacers.Vertical.Spacer4()
                Text(
                    text = stringResource(R.string.created, passkey.createdAt.formattedRelativeDateTime()),
                    color = ClerkMaterialTheme.colors.mutedForeground,
                    style = ClerkMaterialTheme.typography.bodyMedium,
                )
                // Passkeys with no last-used time skip this line entirely, so the row shrinks to
                // two lines of text.
                passkey.lastUsedAt?.let {
                    Text(
                        text = stringResource(R.string.last_used, it.formattedRelativeDateTime()),
                        color = ClerkMaterialTheme.colors.mutedForeground,
                        style = ClerkMaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // weight(1f) takes all leftover width in the row, which keeps the menu at the far
            // right however short the name is.
            Spacer(modifier = Modifier.weight(1f))
            // Right actions
            val onItemSelected: (PasskeyActions) -> Unit =
                remember(onClickRename, onClickRemove) {
                    { action ->
                        when (action) {
                            // The selector is remembered on both callbacks, so it is rebuilt only
                            // when one of them changes. Each action maps to its callback, whatever
                            // its position in the menu.
                            PasskeyActions.Rename -> onClickRename()
                            PasskeyActions.Remove -> onClickRemove()
                        }
                    }
                }

            // Rename comes first, and only Remove is marked with isDestructive = true.
            val items =
                persistentListOf(
                    DropDownItem(PasskeyActions.Rename, stringResource(R.string.rename)),
                    DropDownItem(
                        PasskeyActions.Remove,
                        stringResource(R.string.remove),
                        isDestructive = true,
                    ),
                )

            // A selected entry's PasskeyActions value goes through onItemSelected to the matching
            // callback.
            ItemMoreMenu(items, onItemSelected)
        }
    }
}

@Preview
@Composable
private fun Preview() {
    val passkey =
        Passkey(
            id = "1",
            name = "1Password",
            createdAt = 1760649770226L,
            updatedAt = 1760649779603L,
            lastUsedAt = 1760649779603L,
        )
    // The callbacks do nothing, so choosing a menu entry in the preview has no effect.
    val onClickRename = remember { {} }
    val onClickRemove = remember { {} }
    UserProfilePasskeyRow(passkey = passkey, onClickRename = onClickRename, onClickRemove = onClickRemove)
}
