/*
 * Groups fixed vertical gaps as composables under one namespace, so screens call
 * Spacers.Vertical.Spacer24() instead of building height modifiers.
 */
package com.dradalin.ui.core.spacers

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dradalin.ui.core.dimens.dp24
import com.dradalin.ui.core.dimens.dp4

/** Fixed gaps between the parts of a screen. */
object Spacers {
    object Vertical {
        @Composable fun Spacer4() = Spacer(Modifier.height(dp4))
        @Composable fun Spacer24() = Spacer(Modifier.height(dp24))
    }
}
