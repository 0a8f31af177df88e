/*
 * Clamps an offset held in float state into 0..limitX and 0..limitY, in place.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableFloatState

fun clampOffset(limitX: Float, limitY: Float, x: MutableFloatState, y: MutableFloatState) {
    x.floatValue = x.floatValue.coerceIn(0f, limitX)
    y.floatValue = y.floatValue.coerceIn(0f, limitY)
}
