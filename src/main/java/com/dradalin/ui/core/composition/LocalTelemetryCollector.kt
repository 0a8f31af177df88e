package com.dradalin.ui.core.composition

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import com.dradalin.telemetry.TelemetryCollector

/** Where the views under it record their telemetry events. */
val LocalTelemetryCollector = staticCompositionLocalOf { TelemetryCollector.shared }

/** Gives [content] the collector an enclosing provider gave, or the shared one. */
@Composable
fun TelemetryProvider(collector: TelemetryCollector = LocalTelemetryCollector.current, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalTelemetryCollector provides collector, content = content)
}
