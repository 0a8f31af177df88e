package com.dradalin.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import com.dradalin.api.ui.ClerkDesign
import com.dradalin.api.ui.ClerkTheme

internal val LocalComposeColors = staticCompositionLocalOf { DefaultColors.light }
internal val LocalComputedColors = staticCompositionLocalOf { DefaultColors.light.computed() }
internal val LocalClerkDesign = staticCompositionLocalOf { ClerkDesign() }

/** The theme a view was given, for every [ClerkMaterialTheme] under it that is given none. */
internal val LocalClerkThemeOverride = staticCompositionLocalOf<ClerkTheme?> { null }

/** Typography is the surrounding MaterialTheme's, so the SDK's text takes on the app's fonts. */
internal object ClerkThemeProviderAccess {
    val typography: Typography
        @Composable @ReadOnlyComposable get() = MaterialTheme.typography
}

/** Gives [clerkTheme], when not null, to every SDK composable in [content]. */
@Composable
fun ClerkThemeOverrideProvider(clerkTheme: ClerkTheme?, content: @Composable () -> Unit) {
    if (clerkTheme == null) content()
    else CompositionLocalProvider(LocalClerkThemeOverride provides clerkTheme, content = content)
}

/** The theme in force here: the one an enclosing [ClerkThemeOverrideProvider] gave, or the defaults. */
@Composable
fun rememberClerkTheme(): ClerkTheme {
    val override = LocalClerkThemeOverride.current
    return remember(override) { override ?: ClerkTheme() }
}

/** This theme with the top bar's organization logo capped at [height]. */
fun ClerkTheme.withLogoMaxHeight(height: Dp): ClerkTheme =
    copy(design = (design ?: ClerkDesign()).copy(logoMaxHeight = height))
