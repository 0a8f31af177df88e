package com.dradalin.ui.navigation

import androidx.compose.runtime.staticCompositionLocalOf

/** The back action of the app hosting an SDK view, for top bars that use the host's back. */
val LocalClerkHostBackAction = staticCompositionLocalOf<(() -> Unit)?> { null }
