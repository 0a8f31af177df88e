package com.dradalin.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import com.dradalin.api.ui.ClerkDesign
import com.dradalin.api.ui.ClerkTheme
import com.dradalin.ui.theme.colors.ComputedColors

/**
 * Provides convenient access to theme values within the Clerk UI components.
 *
 * This object acts as a central point for retrieving theme-related information like colors,
 * typography, design tokens, shapes, and computed colors, mirroring the structure of Material 3's
 * `MaterialTheme`.
 */
public object ClerkMaterialTheme {
  /** The current [ClerkThemeColors] at the composition locals */
  public val colors: ClerkThemeColors
    @Composable @ReadOnlyComposable get() = LocalComposeColors.current

  /** Retrieves the current [Typography] from the composition locals. */
  public val typography: Typography
    /**
     * Unlike its siblings, typography goes through ClerkThemeProviderAccess instead of reading a
     * composition local directly.
     */
    @Composable @ReadOnlyComposable get() = ClerkThemeProviderAccess.typography

  /** Retrieves the current [ClerkDesign] from the composition locals. */
  public val design: ClerkDesign
    @Composable @ReadOnlyComposable get() = LocalClerkDesign.current

  /** Retrieves a [RoundedCornerShape] based on the theme's `borderRadius` from the composition locals. */
  public val shape: RoundedCornerShape
    /**
     * A new shape is built on each read, so it follows any change to borderRadius.
     */
    @Composable @ReadOnlyComposable get() = RoundedCornerShape(design.borderRadius)

  /** Retrieves the current [ComputedColors] from the composition locals. */
  public val computedColors: ComputedColors
    @Composable @ReadOnlyComposable get() = LocalComputedColors.current
}

/**
 * Themes [content] with [clerkTheme], or with the theme an enclosing [ClerkThemeOverrideProvider]
 * gave, over the default palette of the system's light or dark mode. Material components inside
 * take the same colours.
 */
@Composable
fun ClerkMaterialTheme(clerkTheme: ClerkTheme? = null, content: @Composable () -> Unit) {
  val theme = clerkTheme ?: LocalClerkThemeOverride.current
  val colors = (if (isSystemInDarkTheme()) DefaultColors.dark else DefaultColors.light).with(theme?.colors)
  CompositionLocalProvider(
    LocalComposeColors provides colors,
    LocalComputedColors provides colors.computed(),
    LocalClerkDesign provides (theme?.design ?: ClerkDesign()),
  ) {
    MaterialTheme(
      colorScheme =
        MaterialTheme.colorScheme.copy(
          primary = colors.primary,
          background = colors.background,
          onBackground = colors.foreground,
          surface = colors.background,
          onSurface = colors.foreground,
          onSurfaceVariant = colors.mutedForeground,
          error = colors.danger,
        ),
      typography = MaterialTheme.typography,
      content = content,
    )
  }
}
