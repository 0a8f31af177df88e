/*
 * Holds one back-arrow icon lambda, built once as an object val, tinted white and described as
 * "Back" for screen readers.
 */
package org.fenveto.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsNativeFocus {
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.ArrowBack, "Back", tint = Color.White)
    }
}
