package com.dradalin.ui.theme.colors

import androidx.compose.ui.graphics.Color

/** Colours the theme derives from its palette rather than taking them as given. */
data class ComputedColors(val inputBorder: Color)
