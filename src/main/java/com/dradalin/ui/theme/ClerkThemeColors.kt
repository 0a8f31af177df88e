package com.dradalin.ui.theme

import androidx.compose.ui.graphics.Color
import com.dradalin.api.ui.ClerkColors
import com.dradalin.ui.theme.colors.ComputedColors

/** The palette the SDK's views draw with: a [ClerkColors] override laid over [DefaultColors]. */
data class ClerkThemeColors(
    val primary: Color,
    val background: Color,
    val foreground: Color,
    val mutedForeground: Color,
    val danger: Color,
) {
    /** Each colour the override sets replaces this palette's; the ones it leaves null stay. */
    fun with(colors: ClerkColors?): ClerkThemeColors =
        if (colors == null) this
        else ClerkThemeColors(
            primary = colors.primary ?: primary,
            background = colors.background ?: background,
            foreground = colors.foreground ?: foreground,
            mutedForeground = colors.mutedForeground ?: mutedForeground,
            danger = colors.danger ?: danger,
        )

    /** Input borders are the foreground, faint, so they follow a light or a dark palette. */
    fun computed(): ComputedColors = ComputedColors(inputBorder = foreground.copy(alpha = 0.16f))
}

/** The SDK's own palettes, used where a theme sets no colour. */
object DefaultColors {
    val light = ClerkThemeColors(
        primary = Color(0xFF2F3037),
        background = Color.White,
        foreground = Color(0xFF212126),
        mutedForeground = Color(0xFF747686),
        danger = Color(0xFFEF4444),
    )
    val dark = ClerkThemeColors(
        primary = Color.White,
        background = Color(0xFF131316),
        foreground = Color.White,
        mutedForeground = Color(0xFFB7B8C2),
        danger = Color(0xFFEF4444),
    )
}
