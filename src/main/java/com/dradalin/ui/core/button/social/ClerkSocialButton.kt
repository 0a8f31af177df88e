/*
 * Renders an OAuth sign-in button that switches between a logo-plus-"continue with" label layout
 * and a logo-only layout, depending on the width its parent allows. Both public overloads remember
 * an interaction source and collect its pressed state. They hand everything to
 * ClerkSocialButtonImpl, which measures with BoxWithConstraints and builds a Material3 Button. The
 * pressed flag only changes the container color chosen in getButtonColors. Content goes through
 * SocialButtonContent, which measures again inside the button, and then SocialButtonIcon, which
 * loads a remote logo through Coil and falls back to a bundled drawable or the provider name.
 */
package com.dradalin.ui.core.button.social

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import com.dradalin.api.sso.OAuthProvider
import com.dradalin.api.sso.getLogoUrl
import com.dradalin.api.sso.getProviderName
import com.dradalin.api.ui.ClerkTheme
import com.dradalin.ui.ClerkTestTags
import com.dradalin.ui.R
import com.dradalin.ui.core.dimens.dp1
import com.dradalin.ui.core.dimens.dp12
import com.dradalin.ui.core.dimens.dp24
import com.dradalin.ui.core.dimens.dp48
import com.dradalin.ui.core.dimens.dp6
import com.dradalin.ui.core.dimens.dp8
import com.dradalin.ui.core.extensions.withDarkVariant
import com.dradalin.ui.theme.ClerkMaterialTheme
import kotlinx.collections.immutable.persistentListOf

// Opacity for icon when button is disabled
private const val DISABLED_ICON_ALPHA = 0.5f

/**
 * A composable function that renders a social authentication button. The button automatically adapts its size and content
 * based on available space.
 *
 * @param provider The OAuth provider.
 * @param modifier The modifier to be applied to the button.
 * @param isEnabled A boolean flag indicating whether the button is enabled or not. Defaults to `true`.
 * @param forceIconOnly When true, always shows logo-only variant regardless of available width. Defaults to `false`.
 * @param onClick A lambda function that will be invoked when the button is clicked.
 */
@Composable
fun ClerkSocialButton(
    provider: OAuthProvider,
    modifier: Modifier = Modifier,
    isEnabled: Boolean = true,
    forceIconOnly: Boolean = false,
    onClick: (OAuthProvider) -> Unit = {},
    clerkTheme: ClerkTheme? = null,
    expandIconWidth: Boolean = false,
) {
    // Remembered so the same source survives recomposition; the Button further down reports its
    // presses into it, and collectIsPressedAsState turns those into state that recomposes with the
    // pressed colors.
    val interactionSource = remember { MutableInteractionSource() }
    val isTapped = interactionSource.collectIsPressedAsState()
    ClerkSocialButtonImpl(
        provider,
        isEnabled,
        isTapped.value,
        interactionSource,
        modifier,
        forceIconOnly,
        expandIconWidth,
        onClick,
        clerkTheme,
    )
}

/**
 * Lets the caller force the pressed look: the effective flag is a real touch OR isPressed, so
 * isPressed = true with no touch still shows the muted background. forceIconOnly and
 * expandIconWidth are always passed as false here, so only the measured width picks the layout.
 */
@Composable
fun ClerkSocialButton(
    provider: OAuthProvider,
    isPressed: Boolean,
    modifier: Modifier = Modifier,
    isEnabled: Boolean = true,
    onClick: (OAuthProvider) -> Unit = {},
    clerkTheme: ClerkTheme? = null,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isTapped = interactionSource.collectIsPressedAsState()
    ClerkSocialButtonImpl(
        provider,
        isEnabled,
        isTapped.value || isPressed,
        interactionSource,
        modifier,
        false,
        false,
        onClick,
        clerkTheme,
    )
}

/**
 * A composable function that renders a social authentication button. The button automatically adapts its size and content
 * based on available space.
 *
 * @param provider The OAuth provider.
 * @param isPressedCombined Whether the button is pressed, by touch or by the caller.
 * @param modifier The modifier to be applied to the button.
 * @param isEnabled A boolean flag indicating whether the button is enabled or not.
 * @param forceIconOnly When true, always shows logo-only variant regardless of available width. Defaults to `false`.
 * @param onClick A lambda function that will be invoked when the button is clicked.
 */
@Composable
fun ClerkSocialButtonImpl(
    provider: OAuthProvider,
    isEnabled: Boolean,
    isPressedCombined: Boolean,
    interactionSource: MutableInteractionSource,
    modifier: Modifier = Modifier,
    forceIconOnly: Boolean = false,
    expandIconWidth: Boolean = false,
    onClick: (OAuthProvider) -> Unit = {},
    clerkTheme: ClerkTheme? = null,
) {
    // The optional theme is applied here, so the shape, colors and typography read below come from
    // it.
    ClerkMaterialTheme(clerkTheme) {
        BoxWithConstraints {
            // constraints.maxWidth is in pixels; converting with the current density makes the
            // 180.dp test device-independent. An unbounded parent gives Constraints.Infinity,
            // which converts to a very large width and selects the full variant.
            val availableWidth = with(LocalDensity.current) { constraints.maxWidth.toDp() }
            // Strictly greater: exactly 180.dp goes to the icon-only branch. In the preview,
            // widthIn(max = 150.dp) caps the width at 150dp, which yields icon-only. widthIn(min =
            // 200.dp) in a wider column yields the full button.
            if (!forceIconOnly && availableWidth > 180.dp) {
                // Full button with text and icon for providers
                val shape = ClerkMaterialTheme.shape
                val colors = getButtonColors(isPressedCombined)
                val contentPadding = ButtonDefaults.ContentPadding
                // A 1dp stroke in the shadow color at 8% alpha; the icon-only branch builds the
                // same border.
                val border = BorderStroke(
                    dp1,
                    ClerkMaterialTheme.colors.shadow.copy(alpha = 0.08f),
                )
                // In this branch the caller's modifier goes straight onto the Button before
                // fillMaxWidth and the fixed 48dp height. The test tag is keyed by
                // provider.strategy so each provider's button can be located, and elevation = null
                // drops the shadow.
                Button(
                    onClick = { onClick(provider) },
                    modifier = modifier
                        .fillMaxWidth()
                        .height(dp48)
                        .defaultMinSize(minWidth = 100.dp)
                        .testTag(ClerkTestTags.Auth.socialProviderButton(provider.strategy)),
                    enabled = isEnabled,
                    shape = shape,
                    colors = colors,
                    elevation = null,
                    border = border,
                    contentPadding = contentPadding,
                    content = {
                        SocialButtonContent(provider, isEnabled, forceIconOnly = false)
                    },
                    interactionSource = interactionSource,
                )
            } else {
                // Icon-only button
                val shape = ClerkMaterialTheme.shape
                val colors = getButtonColors(isPressedCombined)
                // With expandIconWidth all padding is removed, so the logo stays centered in a
                // button that may be as narrow as 48dp; otherwise the default Material padding
                // applies.
                val contentPadding = if (expandIconWidth) {
                    PaddingValues(horizontal = 0.dp, vertical = 0.dp)
                } else {
                    ButtonDefaults.ContentPadding
                }
                val border = BorderStroke(
                    dp1,
                    ClerkMaterialTheme.colors.shadow.copy(alpha = 0.08f),
                )
                // Here the caller's modifier sizes an outer Box rather than the Button, and the
                // Button is centered in it. The Button fills the Box when expandIconWidth is set
                // and is a fixed 120dp otherwise.
                Box(
                    modifier = modifier,
                    contentAlignment = Alignment.Center,
                ) {
                    Button(
                        onClick = { onClick(provider) },
                        modifier = Modifier
                            .then(if (expandIconWidth) Modifier.fillMaxWidth() else Modifier.width(120.dp))
                            .height(dp48)
                            .defaultMinSize(minWidth = if (expandIconWidth) dp48 else 100.dp)
                            .testTag(ClerkTestTags.Auth.socialProviderButton(provider.strategy)),
                        enabled = isEnabled,
                        shape = shape,
                        colors = colors,
                        elevation = null,
                        border = border,
                        contentPadding = contentPadding,
                        content = {
                            SocialButtonContent(provider, isEnabled, forceIconOnly = true)
                        },
                        interactionSource = interactionSource,
                    )
                }
            }
        }
    }
}

/**
 * Only the enabled container color depends on the pressed flag: muted when pressed,
 * secondaryButtonBackground otherwise. The disabled colors use the normal background and the
 * foreground at DISABLED_ICON_ALPHA, so a disabled button never shows the pressed color.
 */
@Composable
private fun getButtonColors(isPressed: Boolean): ButtonColors {
    val secondaryButtonBackground = if (isPressed) {
        ClerkMaterialTheme.colors.muted
    } else {
        ClerkMaterialTheme.colors.secondaryButtonBackground
    }
    return ButtonDefaults.buttonColors(
        containerColor = secondaryButtonBackground,
        contentColor = ClerkMaterialTheme.colors.secondaryButtonForeground,
        disabledContainerColor = ClerkMaterialTheme.colors.secondaryButtonBackground,
        disabledContentColor = ClerkMaterialTheme.colors.secondaryButtonForeground.copy(
            alpha = DISABLED_ICON_ALPHA,
        ),
    )
}

@Composable
private fun SocialButtonContent(provider: OAuthProvider, isEnabled: Boolean, forceIconOnly: Boolean) {
    // The icon-only branch skips measuring. Otherwise the width is measured again, this time the
    // button's content area after padding and border. An outer width just above 180.dp can leave
    // less than 180.dp inside, which drops to the logo-only content inside a full-width button.
    if (forceIconOnly) {
        SocialButtonIconOnly(provider, isEnabled)
    } else {
        BoxWithConstraints {
            val availableWidth = with(LocalDensity.current) { constraints.maxWidth.toDp() }
            if (availableWidth > 180.dp) {
                SocialButtonWithText(provider, isEnabled)
            } else {
                SocialButtonIconOnly(provider, isEnabled)
            }
        }
    }
}

@Composable
private fun SocialButtonWithText(provider: OAuthProvider, isEnabled: Boolean) {
    // Logo then label; spacedBy with CenterHorizontally keeps a 12dp gap and centers the pair
    // inside the button.
    Row(
        modifier =
        Modifier
            .background(Color.Transparent)
            .padding(horizontal = dp12, vertical = dp6),
        horizontalArrangement = Arrangement.spacedBy(dp12, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null because the Text beside it carries the same label, so
        // accessibility services do not read it twice.
        SocialButtonIcon(provider, isEnabled, contentDescription = null)
        // The provider name fills the argument of the localized continue_with format string.
        Text(
            text = stringResource(R.string.continue_with, getProviderName(provider)),
            style = ClerkMaterialTheme.typography.titleMedium,
        )
    }
}

@Composable
private fun SocialButtonIconOnly(provider: OAuthProvider, isEnabled: Boolean) {
    // With no visible text, the logo carries the same "continue with" string as its content
    // description so the button keeps an accessible label.
    SocialButtonIcon(
        provider,
        isEnabled,
        contentDescription = stringResource(R.string.continue_with, getProviderName(provider)),
    )
}

@Composable
private fun SocialButtonIcon(provider: OAuthProvider, isEnabled: Boolean, contentDescription: String?) {
    // Disabled logos are drawn at the same half alpha as the disabled content color in
    // getButtonColors.
    val iconAlpha = if (isEnabled) 1f else DISABLED_ICON_ALPHA
    val isGoogle = provider == OAuthProvider.GOOGLE
    // takeIf turns a blank URL into null, so an empty logo URL goes straight to the fallback
    // instead of a network load.
    val logoUrl = getLogoUrl(provider)?.takeIf { it.isNotBlank() }

    // Select the appropriate logo URL based on current theme
    val selectedLogoUrl = logoUrl?.withDarkVariant(isSystemInDarkTheme())

    // Only Google has a bundled drawable. It is resolved once here so that both the loading slot
    // and fallbackIcon can use it.
    val fallbackPainter = if (isGoogle) painterResource(id = R.drawable.ic_google) else null

    // A local composable reused by the error slot and the no-URL path. For Google, requireNotNull
    // cannot fail because fallbackPainter is non-null exactly when isGoogle is true. Other
    // providers show their name as one ellipsized line of small text, tinted with the foreground
    // color at iconAlpha.
    @Composable
    fun fallbackIcon() {
        if (isGoogle) {
            Image(
                painter = requireNotNull(fallbackPainter),
                contentDescription = contentDescription,
                modifier = Modifier.size(dp24),
                alpha = iconAlpha,
            )
        } else {
            Text(
                text = getProviderName(provider),
                color = ClerkMaterialTheme.colors.secondaryButtonForeground.copy(alpha = iconAlpha),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = ClerkMaterialTheme.typography.labelSmall,
            )
        }
    }

    // While the logo loads, Google shows its bundled drawable and other providers show nothing. A
    // failed load shows fallbackIcon, and a successful load is drawn at iconAlpha.
    if (selectedLogoUrl != null) {
        SubcomposeAsyncImage(
            model = selectedLogoUrl,
            contentDescription = contentDescription,
            modifier = Modifier.size(dp24),
            loading = {
                fallbackPainter?.let {
                    Image(
                        painter = it,
                        contentDescription = contentDescription,
                        modifier = Modifier.size(dp24),
                        alpha = iconAlpha,
                    )
                }
            },
            error = { fallbackIcon() },
            alpha = iconAlpha,
        )
    } else {
        fallbackIcon()
    }
}

// The button at several widths, pressed and disabled
@Preview(name = "Button")
@Composable
private fun PreviewSocialButton() {
    // Google is used so the bundled drawable also appears while its logo loads or if the load
    // fails.
    val provider = OAuthProvider.GOOGLE
    // Create a preview with the button in a container to test size adaptation
    ClerkMaterialTheme {
        Column(
            modifier =
            Modifier
                .background(ClerkMaterialTheme.colors.background)
                .padding(dp12),
            verticalArrangement = Arrangement.spacedBy(dp12, Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start,
        ) {
            // Wide container to show full button with text
            ClerkSocialButton(provider, Modifier.widthIn(min = 200.dp))

            // Narrow container to show icon-only variant
            ClerkSocialButton(provider, Modifier.widthIn(max = 150.dp))

            // Default width behavior
            ClerkSocialButton(provider)

            // Pressed state
            ClerkSocialButton(provider, isPressed = true, Modifier.widthIn(min = 200.dp))

            // Disabled
            ClerkSocialButton(provider, Modifier.widthIn(min = 200.dp), isEnabled = false)
        }
    }
}

// A row of social buttons wrapping onto several lines
@Preview(name = "Wrapping")
@Composable
private fun PreviewSocialRow() {
    // Seven providers, four of them the same LINEAR entry, are passed as an immutable list.
    val provider = OAuthProvider.GOOGLE
    ClerkMaterialTheme {
        Column(
            modifier =
            Modifier
                .background(ClerkMaterialTheme.colors.background)
                .padding(dp8),
            verticalArrangement = Arrangement.spacedBy(dp12, Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start,
        ) {
            ClerkSocialRow(
                persistentListOf(
                    provider,
                    OAuthProvider.APPLE,
                    OAuthProvider.HUGGING_FACE,
                    OAuthProvider.LINEAR,
                    OAuthProvider.LINEAR,
                    OAuthProvider.LINEAR,
                    OAuthProvider.LINEAR,
                ),
            )
        }
    }
}
