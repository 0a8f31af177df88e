/*
 * Draws a themed Compose button with a label, optional leading and trailing icons, and a loading
 * spinner. Both public entry points remember a MutableInteractionSource, read a pressed flag from
 * it, and pack loading, enabled and pressed into a ClerkButtonState before handing off to
 * ClerkButtonImpl. ClerkButtonImpl applies ClerkMaterialTheme, builds style tokens from the
 * configuration and the pressed flag, and wraps a Material3 Button around ButtonContent. The same
 * interaction source is passed down to Button, so the pressed flag read above follows real touches
 * on that button. Three previews show disabled, custom-colour and icon-only setups.
 */
package com.dradalin.ui.core.button.standard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.dradalin.api.ui.ClerkColors
import com.dradalin.api.ui.ClerkTheme
import com.dradalin.ui.R as CoreR
import com.dradalin.ui.core.dimens.dp1
import com.dradalin.ui.core.dimens.dp12
import com.dradalin.ui.core.dimens.dp16
import com.dradalin.ui.core.dimens.dp2
import com.dradalin.ui.core.dimens.dp24
import com.dradalin.ui.core.dimens.dp40
import com.dradalin.ui.core.dimens.dp6
import com.dradalin.ui.theme.ClerkMaterialTheme

/**
 * The main Clerk button composable.
 *
 * Example
 * ```kotlin
 * ClerkButton(
 *     text = "Sign In",
 *     onClick = { /* handle click */ }
 * )
 * ```
 *
 * @param text the button label text
 * @param onClick called when the button is clicked
 * @param modifier standard Compose [Modifier]
 * @param isEnabled whether the button is interactive
 * @param isLoading shows a loading spinner when true
 * @param paddingValues content padding for the button
 * @param configuration style, variant and size configuration
 * @param icons optional leading/trailing icons and colors
 * @param clerkTheme optional theme override for this button
 */
@Composable
fun ClerkButton(
    text: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isEnabled: Boolean = true,
    isLoading: Boolean = false,
    paddingValues: PaddingValues = PaddingValues(),
    configuration: ClerkButtonConfiguration = ClerkButtonDefaults.configuration(),
    icons: ClerkButtonIcons = ClerkButtonDefaults.icons(),
    clerkTheme: ClerkTheme? = null,
) {
    // Remembered so the same source survives recomposition; a new source on each pass would drop
    // the press interactions that Button reports into it.
    val interactionSource = remember { MutableInteractionSource() }
    // Delegated state: when Button emits a press on the source, this becomes true and triggers
    // recomposition, which feeds the new value into the style tokens.
    val isPressed by interactionSource.collectIsPressedAsState()
    ClerkButtonImpl(
        text = text,
        onClick = onClick,
        state = ClerkButtonState(isLoading = isLoading, isEnabled = isEnabled, isPressed = isPressed),
        configuration = configuration,
        values = paddingValues,
        source = interactionSource,
        modifier = modifier,
        icons = icons,
        theme = clerkTheme,
    )
}

/**
 * Button composable variant that exposes a "forced" pressed state.
 *
 * Example
 * ```kotlin
 * ClerkButtonWithPressedState(
 *     text = "Continue",
 *     isPressed = true,
 *     onClick = { /* ... */ }
 * )
 * ```
 *
 * @param text the button label text
 * @param onClick called when the button is clicked
 * @param isPressed whether the button press state should be forced
 * @param modifier standard Compose [Modifier]
 * @param isEnabled whether the button is interactive
 * @param isLoading shows a loading spinner when true
 * @param paddingValues content padding for the button
 * @param configuration style, variant and size configuration
 * @param icons optional leading/trailing icons and colors
 * @param clerkTheme optional theme override for this button
 */
@Composable
fun ClerkButtonWithPressedState(
    text: String,
    onClick: () -> Unit,
    isPressed: Boolean,
    modifier: Modifier = Modifier,
    isEnabled: Boolean = true,
    isLoading: Boolean = false,
    paddingValues: PaddingValues = PaddingValues(),
    configuration: ClerkButtonConfiguration = ClerkButtonDefaults.configuration(),
    icons: ClerkButtonIcons = ClerkButtonDefaults.icons(),
    clerkTheme: ClerkTheme? = null,
) {
    // Same remembered source as in ClerkButton, so real touches are still tracked alongside the
    // forced flag.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressedState = interactionSource.collectIsPressedAsState()
    // The forced flag is ORed with the real one. With isPressed = false and a finger held down,
    // pressed is true; with isPressed = true, the button draws as pressed whatever the touches
    // are.
    val pressed = isPressed || isPressedState.value
    ClerkButtonImpl(
        text = text,
        onClick = onClick,
        state = ClerkButtonState(isLoading = isLoading, isEnabled = isEnabled, isPressed = pressed),
        configuration = configuration,
        values = paddingValues,
        source = interactionSource,
        modifier = modifier,
        icons = icons,
        theme = clerkTheme,
    )
}

/**
 * Shared body of both public composables; it turns state and configuration into a styled Material3
 * Button.
 */
@Composable
private fun ClerkButtonImpl(
    text: String?,
    onClick: () -> Unit,
    state: ClerkButtonState,
    configuration: ClerkButtonConfiguration,
    values: PaddingValues,
    source: MutableInteractionSource,
    modifier: Modifier = Modifier,
    icons: ClerkButtonIcons = ClerkButtonDefaults.icons(),
    theme: ClerkTheme? = null,
) {
    ClerkMaterialTheme(theme) {
        // Built inside the theme's content block, after the optional override is applied; the
        // tokens change whenever the pressed flag changes.
        val tokens = buildButtonTokens(configuration, state.isPressed)

        // The token height comes first, so it is the outer constraint before the caller's
        // modifier; clip and alpha follow with the theme shape.
        Button(
            onClick = onClick,
            modifier =
                Modifier.height(tokens.height)
                    .then(modifier)
                    .clip(ClerkMaterialTheme.shape)
                    .alpha(if (state.isEnabled) 1f else DISABLED_ALPHA),
            enabled = state.isEnabled,
            shape = ClerkMaterialTheme.shape,
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = tokens.backgroundColor,
                    contentColor = tokens.foreground,
                    disabledContainerColor = tokens.backgroundColor,
                    disabledContentColor = tokens.foreground,
                ),
            elevation = null,
            border =
                if (configuration.style == ClerkButtonConfiguration.ButtonStyle.Secondary)
                    BorderStroke(dp1, ClerkMaterialTheme.colors.shadow.copy(alpha = 0.08f))
                else null,
            contentPadding = values,
            interactionSource = source,
        ) {
            ButtonContent(state.isLoading, icons, text, configuration.size, values, tokens)
        }
    }
}

/**
 * Lays out the inside of the button, either a spinner or the icon, label and icon row.
 */
@Composable
private fun ButtonContent(
    isLoading: Boolean,
    icons: ClerkButtonIcons,
    text: String?,
    size: ClerkButtonConfiguration.Size,
    values: PaddingValues,
    tokens: ButtonStyleTokens,
) {
    // While loading, the spinner replaces the whole row, so icons and text are hidden. The padding
    // values are applied inside the Box on top of Button's contentPadding.
    if (isLoading) {
        Box(modifier = Modifier.fillMaxWidth().padding(values), contentAlignment = Alignment.Center) {
            // A 24dp spinner with a 2dp stroke, drawn in the token foreground colour at half
            // opacity.
            CircularProgressIndicator(
                modifier = Modifier.size(dp24),
                color = tokens.foreground.copy(alpha = 0.5f),
                strokeWidth = dp2,
            )
        }
    } else {
        // Children sit 6dp apart and are centred both ways; missing icons or text just drop out of
        // the spacing.
        Row(
            horizontalArrangement = Arrangement.spacedBy(dp6, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Small gives 12dp and every other size gives 24dp. Only the leading icon uses this
            // value; the trailing icon has no size modifier.
            val iconSize = if (size == ClerkButtonConfiguration.Size.Small) dp12 else dp24

            // leadingIcon is a drawable resource id, and null skips the icon. A null
            // leadingIconColor falls back to the theme's primaryForeground.
            icons.leadingIcon?.let {
                Icon(
                    painter = painterResource(it),
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = icons.leadingIconColor ?: ClerkMaterialTheme.colors.primaryForeground,
                )
            }

            // A null text omits the label, which is how an icon-only button is built. The label is
            // kept to one line and ellipsized.
            text?.let { txt ->
                Text(
                    text = txt,
                    color = tokens.foreground,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = tokens.textStyle,
                )
            }

            // Same null handling and tint fallback as the leading icon, but without an explicit
            // size.
            icons.trailingIcon?.let {
                Icon(
                    painter = painterResource(it),
                    contentDescription = null,
                    tint = icons.trailingIconColor ?: ClerkMaterialTheme.colors.primaryForeground,
                )
            }
        }
    }
}

/**
 * A disabled Danger Secondary button with only a yellow trailing star, showing the 0.5 alpha and
 * the Secondary border.
 */
@Composable
@Preview(showBackground = true)
private fun PreviewButton() {
    ClerkMaterialTheme {
        // The override colours are passed through clerkTheme, so they take effect through the
        // ClerkMaterialTheme call inside ClerkButtonImpl.
        ClerkButton(
            text = "Sign Out",
            onClick = {},
            isEnabled = false,
            configuration =
                ClerkButtonConfiguration(
                    variant = ClerkButtonConfiguration.ButtonVariant.Danger,
                    style = ClerkButtonConfiguration.ButtonStyle.Secondary,
                ),
            clerkTheme =
                ClerkTheme(
                    colors =
                        ClerkColors(
                            primary = Color.Blue,
                            textOnPrimaryBackground = Color.Black,
                            danger = Color.Red,
                        )
                ),
            icons =
                ClerkButtonDefaults.icons(
                    leadingIcon = null,
                    trailingIcon = CoreR.drawable.clerk_icons_star_fill,
                    trailingIconColor = Color.Yellow,
                ),
        )
    }
}

/**
 * The red primary goes to the surrounding ClerkMaterialTheme rather than to the button's
 * clerkTheme argument, which stays null.
 */
@Composable
@Preview(showBackground = true)
private fun PreviewCustomPrimaryColor() {
    ClerkMaterialTheme(
        ClerkTheme(
            colors = ClerkColors(primary = Color.Red)
        )
    ) {
        ClerkButton(modifier = Modifier.padding(dp16), text = "Continue", onClick = {})
    }
}

/**
 * An icon-only case: null text, a 40dp box, zero padding, and the Small size, so the leading icon
 * is drawn at 12dp.
 */
@Composable
@Preview(showBackground = true)
private fun PreviewIconOnly() {
    ClerkMaterialTheme {
        ClerkButton(
            text = null,
            onClick = {},
            modifier = Modifier.size(dp40),
            paddingValues = PaddingValues(0.dp),
            configuration =
                ClerkButtonConfiguration(
                    style = ClerkButtonConfiguration.ButtonStyle.Secondary,
                    size = ClerkButtonConfiguration.Size.Small,
                ),
            icons = ClerkButtonDefaults.icons(leadingIcon = CoreR.drawable.clerk_icons_hear_gray),
        )
    }
}

/**
 * Multiplier applied to the whole button, content included, when isEnabled is false; 1f is used
 * otherwise.
 */
private const val DISABLED_ALPHA = 0.5f
