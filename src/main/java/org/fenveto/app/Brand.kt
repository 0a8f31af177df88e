/*
 * Defines the app's brand styling in Compose: two font families, a Material 3 typography that
 * applies them, and the emblem and wordmark composables. websiteTypography changes only fontFamily
 * on a default Typography. Body, title and label styles get the body face, and headlineLarge and
 * headlineMedium get the display face. Every other style keeps its defaults. BrandWordmark
 * forwards its onDark flag to OfficialMark so the emblem and the text agree on dark-surface
 * treatment.
 */
package org.fenveto.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val WebsiteBody = FontFamily(Font(R.font.hanken_grotesk))
val WebsiteDisplay = FontFamily(Font(R.font.newsreader))

fun websiteTypography(): Typography {
    val base = Typography()
    return base.copy(
        bodyLarge = base.bodyLarge.copy(fontFamily = WebsiteBody),
        bodyMedium = base.bodyMedium.copy(fontFamily = WebsiteBody),
        bodySmall = base.bodySmall.copy(fontFamily = WebsiteBody),
        titleLarge = base.titleLarge.copy(fontFamily = WebsiteBody),
        titleMedium = base.titleMedium.copy(fontFamily = WebsiteBody),
        titleSmall = base.titleSmall.copy(fontFamily = WebsiteBody),
        labelLarge = base.labelLarge.copy(fontFamily = WebsiteBody),
        labelMedium = base.labelMedium.copy(fontFamily = WebsiteBody),
        labelSmall = base.labelSmall.copy(fontFamily = WebsiteBody),
        headlineLarge = base.headlineLarge.copy(fontFamily = WebsiteDisplay),
        headlineMedium = base.headlineMedium.copy(fontFamily = WebsiteDisplay),
    )
}

/**
 * onDark defaults from the theme surface: luminance below 0.3 counts as dark. A near-black surface
 * therefore gets the backed emblem, and a white surface (luminance 1.0) does not.
 */
@Composable
fun OfficialMark(
    size: Dp = 40.dp,
    onDark: Boolean = MaterialTheme.colorScheme.surface.luminance() < 0.3f,
) {
    Image(
        painter = painterResource(R.drawable.fenveto_emblem),
        contentDescription = "Fenveto",
        modifier = Modifier
            .size(size)
            .then(
                if (onDark) {
                    // On dark surfaces the emblem sits on a rounded paper-coloured tile with a 3
                    // dp inset. At the default 40 dp, this leaves 34 dp for the artwork.
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(paper)
                        .padding(3.dp)
                } else {
                    Modifier
                },
            ),
    )
}

@Composable
fun BrandWordmark(onDark: Boolean = MaterialTheme.colorScheme.surface.luminance() < 0.3f) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OfficialMark(size = 32.dp, onDark = onDark)
        Spacer(Modifier.width(10.dp))
        // Text is white on dark surfaces and forest otherwise, set in the display face at 27 sp
        // beside the 32 dp mark.
        Text(
            text = "Fenveto",
            color = if (onDark) Color.White else forest,
            fontFamily = WebsiteDisplay,
            fontSize = 27.sp,
        )
    }
}
