package com.dradalin.ui.core.extensions

import android.text.format.DateUtils
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * The dark-mode variant of a logo address: `name.png` becomes `name-dark.png` when [isDark]; any
 * other address, or light mode, keeps the address as it is.
 */
fun String.withDarkVariant(isDark: Boolean): String =
    if (isDark && endsWith(".png")) removeSuffix(".png") + "-dark.png" else this

/** This style in medium weight. */
fun TextStyle.withMediumWeight(): TextStyle = copy(fontWeight = FontWeight.Medium)

/** These epoch milliseconds relative to now, e.g. "5 minutes ago" or "Yesterday". */
fun Long.formattedRelativeDateTime(): String =
    DateUtils.getRelativeTimeSpanString(this, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
