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
    val primaryForeground: Color,
    val muted: Color,
    val shadow: Color,
) {
    /** Secondary buttons (social, outline) sit on the background in the foreground colour. */
    val secondaryButtonBackground: Color get() = background
    val secondaryButtonForeground: Color get() = foreground

    /** Each colour the override sets replaces this palette's; the ones it leaves null stay. */
    fun with(colors: ClerkColors?): ClerkThemeColors =
        if (colors == null) this
        else ClerkThemeColors(
            primary = colors.primary ?: primary,
            background = colors.background ?: background,
            foreground = colors.foreground ?: foreground,
            mutedForeground = colors.mutedForeground ?: mutedForeground,
            danger = colors.danger ?: danger,
            primaryForeground = colors.textOnPrimaryBackground ?: primaryForeground,
            muted = muted,
            shadow = shadow,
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
        primaryForeground = Color.White,
        muted = Color(0xFFF7F7F8),
        shadow = Color.Black,
    )
    val dark = ClerkThemeColors(
        primary = Color.White,
        background = Color(0xFF131316),
        foreground = Color.White,
        mutedForeground = Color(0xFFB7B8C2),
        danger = Color(0xFFEF4444),
        primaryForeground = Color.Black,
        muted = Color(0xFF212126),
        shadow = Color.Black,
    )

    /** The SDK's own light palette as a [ClerkColors] override, for a [ClerkTheme][com.dradalin.api.ui.ClerkTheme]. */
    val clerk = ClerkColors(
        primary = light.primary,
        background = light.background,
        foreground = light.foreground,
        mutedForeground = light.mutedForeground,
        danger = light.danger,
        textOnPrimaryBackground = light.primaryForeground,
    )
}
