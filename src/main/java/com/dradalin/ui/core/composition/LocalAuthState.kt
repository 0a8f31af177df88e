package com.dradalin.ui.core.composition

import androidx.compose.runtime.staticCompositionLocalOf
import com.dradalin.ui.auth.AuthState

/** The auth flow the screens under it belong to; see [AuthState] for its default. */
val LocalAuthState = staticCompositionLocalOf { AuthState() }
