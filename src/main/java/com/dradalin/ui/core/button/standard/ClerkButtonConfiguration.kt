package com.dradalin.ui.core.button.standard

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dradalin.ui.core.dimens.dp48
import com.dradalin.ui.theme.ClerkMaterialTheme

/** How a [ClerkButton] looks: its [style] (filled or outlined), its colour [variant] and its [size]. */
@Immutable
data class ClerkButtonConfiguration(
    val style: ButtonStyle = ButtonStyle.Primary,
    val variant: ButtonVariant = ButtonVariant.Default,
    val size: Size = Size.Large,
) {
    /** Primary is filled with the variant's colour; Secondary is the background with a border. */
    enum class ButtonStyle { Primary, Secondary }

    /** Default takes the theme's primary colour; Danger its danger colour. */
    enum class ButtonVariant { Default, Danger }

    enum class Size { Small, Large }
}

/** Optional icons before and after a [ClerkButton]'s label, with their tints. */
@Immutable
data class ClerkButtonIcons(
    @DrawableRes val leadingIcon: Int? = null,
    @DrawableRes val trailingIcon: Int? = null,
    val leadingIconColor: Color? = null,
    val trailingIconColor: Color? = null,
)

/** What a [ClerkButton] is doing now. */
@Immutable
data class ClerkButtonState(val isLoading: Boolean, val isEnabled: Boolean, val isPressed: Boolean)

object ClerkButtonDefaults {
    fun configuration(
        style: ClerkButtonConfiguration.ButtonStyle = ClerkButtonConfiguration.ButtonStyle.Primary,
        variant: ClerkButtonConfiguration.ButtonVariant = ClerkButtonConfiguration.ButtonVariant.Default,
        size: ClerkButtonConfiguration.Size = ClerkButtonConfiguration.Size.Large,
    ): ClerkButtonConfiguration = ClerkButtonConfiguration(style, variant, size)

    fun icons(
        @DrawableRes leadingIcon: Int? = null,
        @DrawableRes trailingIcon: Int? = null,
        leadingIconColor: Color? = null,
        trailingIconColor: Color? = null,
    ): ClerkButtonIcons = ClerkButtonIcons(leadingIcon, trailingIcon, leadingIconColor, trailingIconColor)
}

/** The colours, height and text style a configuration resolves to in the current theme. */
@Immutable
internal data class ButtonStyleTokens(
    val height: Dp,
    val backgroundColor: Color,
    val foreground: Color,
    val textStyle: TextStyle,
)

/**
 * Primary buttons fill with the variant colour (text on it in primaryForeground, or white on
 * danger); Secondary ones sit on the secondary background with the variant colour as text. A press
 * darkens a filled button and mutes an outlined one.
 */
@Composable
internal fun buildButtonTokens(configuration: ClerkButtonConfiguration, isPressed: Boolean): ButtonStyleTokens {
    val colors = ClerkMaterialTheme.colors
    val accent =
        when (configuration.variant) {
            ClerkButtonConfiguration.ButtonVariant.Default -> colors.primary
            ClerkButtonConfiguration.ButtonVariant.Danger -> colors.danger
        }
    val (background, foreground) =
        when (configuration.style) {
            ClerkButtonConfiguration.ButtonStyle.Primary -> {
                val onAccent = if (configuration.variant == ClerkButtonConfiguration.ButtonVariant.Danger) Color.White else colors.primaryForeground
                (if (isPressed) accent.copy(alpha = PRESSED_ALPHA) else accent) to onAccent
            }
            ClerkButtonConfiguration.ButtonStyle.Secondary -> {
                val text = if (configuration.variant == ClerkButtonConfiguration.ButtonVariant.Danger) colors.danger else colors.secondaryButtonForeground
                (if (isPressed) colors.muted else colors.secondaryButtonBackground) to text
            }
        }
    return when (configuration.size) {
        ClerkButtonConfiguration.Size.Small -> ButtonStyleTokens(32.dp, background, foreground, ClerkMaterialTheme.typography.labelMedium)
        ClerkButtonConfiguration.Size.Large -> ButtonStyleTokens(dp48, background, foreground, ClerkMaterialTheme.typography.titleMedium)
    }
}

private const val PRESSED_ALPHA = 0.85f
