/*
 * Clamps a size held in float state to at most the available space and at least 260 by 240, or the
 * whole available size when that is smaller.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableFloatState

fun clampWidthAndHeight(
    availableW: Float,
    availableH: Float,
    width: MutableFloatState,
    height: MutableFloatState,
) {
    width.floatValue = width.floatValue.coerceIn(260f.coerceAtMost(availableW), availableW)
    height.floatValue = height.floatValue.coerceIn(240f.coerceAtMost(availableH), availableH)
}
