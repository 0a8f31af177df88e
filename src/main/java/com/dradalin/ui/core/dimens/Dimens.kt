/*
 * Fixed dp steps shared by the SDK's layouts; each name states its own value.
 */
package com.dradalin.ui.core.dimens

import androidx.compose.ui.unit.dp

/** The SDK's spacing and size steps. */
val dp1 = 1.dp
val dp2 = 2.dp
val dp4 = 4.dp
val dp6 = 6.dp
val dp8 = 8.dp
val dp12 = 12.dp
val dp14 = 14.dp
val dp16 = 16.dp
val dp18 = 18.dp
val dp20 = 20.dp
val dp24 = 24.dp
val dp40 = 40.dp
val dp48 = 48.dp
val dp56 = 56.dp
val dp68 = 68.dp
