package org.fenveto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas for the battle round screen. */
object `ComposableSingletons$NativeBattleRoundKt` {
    // Plain composable content, not bound to a row scope
    internal val showWorkingLabel: @Composable () -> Unit = {
        Text(text = "Show your working")
    }

    /**
     * RowScope receiver, unlike the label above: usable only in row-scoped slots such as Button
     * content.
     */
    internal val lockSolutionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Lock solution")
    }
}
