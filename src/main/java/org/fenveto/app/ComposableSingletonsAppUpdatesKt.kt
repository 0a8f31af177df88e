package org.fenveto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas for the update prompt's buttons. */
object `ComposableSingletons$AppUpdatesKt` {
    // Label of the button that installs the update
    internal val installUpdateLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Install update")
    }

    // Label of the button that postpones the update
    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Later")
    }
}
