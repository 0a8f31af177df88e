/*
 * Provides a generic overflow menu: a vertical-dots button anchors a dropdown of caller-supplied
 * entries, each carrying an action value of any type. Picking an entry hands that value back to
 * the caller, who decides what it does. The menu itself only tracks whether it is open.
 */
package com.dradalin.ui.core.menu

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dradalin.ui.theme.ClerkMaterialTheme
import kotlinx.collections.immutable.ImmutableList

/** One entry of an [ItemMoreMenu]: the [action] it stands for and its label; destructive ones show in danger. */
data class DropDownItem<T>(val action: T, val text: String, val isDestructive: Boolean = false)

/** A "more" button that opens a menu of [items]; choosing one closes the menu and reports its action. */
@Composable
fun <T> ItemMoreMenu(items: ImmutableList<DropDownItem<T>>, onItemSelected: (T) -> Unit, modifier: Modifier = Modifier) {
    /**
     * Open state uses plain remember, not saveable state, so the menu comes back closed after the
     * activity is recreated.
     */
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = "More", tint = ClerkMaterialTheme.colors.mutedForeground)
        }
        // Tapping outside or pressing back closes the menu through onDismissRequest and reports no
        // action.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Entries appear in list order. Each click closes the menu before calling
            // onItemSelected, so a handler that navigates away does not leave it open.
            items.forEach { item ->
                DropdownMenuItem(
                    text = {
                        Text(
                            item.text,
                            color = if (item.isDestructive) ClerkMaterialTheme.colors.danger else ClerkMaterialTheme.colors.foreground,
                            style = ClerkMaterialTheme.typography.bodyMedium,
                        )
                    },
                    onClick = {
                        expanded = false
                        onItemSelected(item.action)
                    },
                )
            }
        }
    }
}
