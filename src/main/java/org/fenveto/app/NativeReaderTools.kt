package org.fenveto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The icon has no content description because the text beside it already names the action for
 * screen readers.
 */
internal val readWithBossAi: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.AutoAwesome, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Read with Boss AI")
}

/**
 * These icons carry their own descriptions because they have no text label for a screen reader to
 * announce.
 */
internal val minimizeIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Remove, contentDescription = "Minimize AI window") }

internal val closeIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, contentDescription = "Close AI window") }

internal val seePlansText: @Composable RowScope.() -> Unit = { Text("See SyllaPlus plans") }

internal val aboutPassageText: @Composable LazyItemScope.() -> Unit = { Text("Ask about a passage, a worked example or a diagram. Move this window to keep your place.", color = muted, fontSize = 14.sp) }

/**
 * With no progress value, the bar is indeterminate: it animates without showing how far reading
 * has got.
 */
internal val readingProgress: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(Modifier.fillMaxWidth())
    Text("Reading your material…", fontSize = 12.sp)
}

internal val sendIcon: @Composable () -> Unit = { Icon(Icons.Outlined.ArrowUpward, contentDescription = "Send document question") }
