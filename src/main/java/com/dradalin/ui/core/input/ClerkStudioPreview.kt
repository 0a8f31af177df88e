package com.dradalin.ui.core.input

import androidx.compose.ui.tooling.preview.Preview

/** A design-time preview of an SDK input on the theme's background. */
@Preview(showBackground = true)
annotation class ClerkStudioPreview
