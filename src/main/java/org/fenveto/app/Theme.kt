/*
 * Defines the app's two Material colour schemes from one shared palette, plus small text, field
 * and icon helpers that take their colours from whichever scheme MaterialTheme currently supplies.
 * The schemes only set the slots named here.
 */
package org.fenveto.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Raw palette values are shared across both schemes: the light scheme uses them directly, and the
 * dark scheme reuses forest, lime and paper in swapped roles.
 */
val ink = Color(0xFF14201B)
val muted = Color(0xFF5E6B64)
val paper = Color(0xFFF6F5EF)
val sage = Color(0xFFDCE8DF)
val forest = Color(0xFF153E32)
val lime = Color(0xFFC8E66B)
val line = Color(0xFFDDE2DC)

/**
 * Slots not named here keep the defaults of lightColorScheme, so only primary, secondary,
 * background, surface, variant and outline follow the palette.
 */
val appColors = lightColorScheme(
    primary = forest, onPrimary = Color.White, secondary = Color(0xFF2E6B55), secondaryContainer = sage,
    background = paper, onBackground = ink, surface = paper, onSurface = ink,
    surfaceVariant = sage, onSurfaceVariant = muted, outline = line,
)

/**
 * In the dark scheme, lime becomes primary and forest becomes the text on it, the reverse of how
 * the light scheme pairs them.
 */
val darkColors = darkColorScheme(
    primary = lime, onPrimary = forest, secondary = Color(0xFFB7CDBE), secondaryContainer = Color(0xFF365849),
    background = Color(0xFF0E1A15), onBackground = paper, surface = Color(0xFF0E1A15), onSurface = paper,
    surfaceVariant = Color(0xFF24382F), onSurfaceVariant = Color(0xFFB7CDBE), outline = Color(0xFF365849),
)

@Composable
fun Eyebrow(text: String) = Text(text.uppercase(), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp)

/**
 * Line height is always four units above the font size; for example, a size of 32 gives 32sp text
 * on a 36sp line.
 */
@Composable
fun Display(text: String, size: Int) = Text(text, fontFamily = WebsiteDisplay, fontSize = size.sp, lineHeight = (size + 4).sp)

@Composable
fun SectionTitle(text: String) = Text(text, fontFamily = WebsiteDisplay, fontSize = 24.sp)

/**
 * Focused border, label and cursor follow the active scheme's primary, but the unfocused border is
 * the fixed line colour in both light and dark themes.
 */
@Composable
fun fenvetoFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = MaterialTheme.colorScheme.primary, unfocusedBorderColor = line,
    focusedLabelColor = MaterialTheme.colorScheme.primary, cursorColor = MaterialTheme.colorScheme.primary,
)

/** The icons the screens name; "arrow-left" is the back control. */
@Composable
fun nativeIcon(name: String) = when (name) {
    "arrow-left" -> Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back")
    else -> Text(name)
}
