package com.dradalin.ui.core.composition

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/** A logo the app gives for the SDK's top bars, in place of the organization logo. */
val LocalClerkLogoContent = staticCompositionLocalOf<(@Composable () -> Unit)?> { null }
