package com.dradalin.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import com.dradalin.api.ui.ClerkDesign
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
