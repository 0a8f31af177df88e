/*
 * Draws a Material text button whose label takes its colour, type and press shape from the Clerk
 * theme, so it reads like a link with no container.
 */
package com.dradalin.ui.core.button.standard

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dradalin.ui.theme.ClerkMaterialTheme

/** A borderless button: its label alone, in the primary colour. */
@Composable
fun ClerkTextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    TextButton(onClick = onClick, modifier = modifier, shape = ClerkMaterialTheme.shape) {
        // The colour is set on the Text itself, which overrides the content colour that TextButton
        // would otherwise supply.
        Text(text = text, color = ClerkMaterialTheme.colors.primary, style = ClerkMaterialTheme.typography.labelLarge)
    }
}
