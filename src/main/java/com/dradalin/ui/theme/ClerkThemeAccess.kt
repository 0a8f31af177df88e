package com.dradalin.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import com.dradalin.api.ui.ClerkDesign
import com.dradalin.ui.theme.colors.ComputedColors

/**
 * Provides access to theme values within the Clerk UI components by delegating to
 * [ClerkMaterialTheme].
 */
@Deprecated(
  message = "Use ClerkMaterialTheme object instead for accessing theme values",
  replaceWith = ReplaceWith("ClerkMaterialTheme", "com.dradalin.ui.theme.ClerkMaterialTheme"),
  level = DeprecationLevel.WARNING,
)
/**
 * Each getter forwards to ClerkMaterialTheme, so both objects always return the same values.
 */
public object ClerkThemeAccess {
  /**
   * Retrieves the current [ClerkThemeColors] from the composition locals.
   *
   * This provides access to the full custom color palette defined for the Clerk UI components.
   */
  public val colors: ClerkThemeColors
    @Composable @ReadOnlyComposable get() = ClerkMaterialTheme.colors

  /** Retrieves the current [Typography] from the composition locals. */
  public val typography: Typography
    @Composable @ReadOnlyComposable get() = ClerkMaterialTheme.typography

  /** Retrieves the current [ClerkDesign] from the composition locals. */
  public val design: ClerkDesign
    @Composable @ReadOnlyComposable get() = ClerkMaterialTheme.design

  /** Retrieves the current [ComputedColors] from the composition locals. */
  public val computed: ComputedColors
    /**
     * Named computed, not computedColors; the ReplaceWith only swaps the object name, so callers
     * of this property must rename it by hand.
     */
    @Composable @ReadOnlyComposable get() = ClerkMaterialTheme.computedColors
}
