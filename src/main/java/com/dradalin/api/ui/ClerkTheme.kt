package com.dradalin.api.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A theme for the SDK's views: what it sets replaces the defaults, what it leaves null keeps them. */
data class ClerkTheme(val colors: ClerkColors? = null, val design: ClerkDesign? = null)

/** Colours for the SDK's views; a null colour keeps the default one. */
data class ClerkColors(
    val primary: Color? = null,
    val background: Color? = null,
    val foreground: Color? = null,
    val mutedForeground: Color? = null,
    val danger: Color? = null,
    /** Text and icons drawn on the primary colour. */
    val textOnPrimaryBackground: Color? = null,
)

/** Shape tokens for the SDK's views; [logoMaxHeight] caps the organization logo in the top bar. */
data class ClerkDesign(val borderRadius: Dp = 6.dp, val logoMaxHeight: Dp = 32.dp)
