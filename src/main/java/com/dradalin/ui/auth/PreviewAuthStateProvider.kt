package com.dradalin.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.dradalin.ui.core.composition.LocalAuthState
import com.dradalin.ui.theme.ClerkMaterialTheme

/** Hosts an auth screen for a design-time preview: a standalone flow (no navigation) in the Clerk theme. */
@Composable
internal fun PreviewAuthStateProvider(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalAuthState provides AuthState()) { ClerkMaterialTheme(content = content) }
}
