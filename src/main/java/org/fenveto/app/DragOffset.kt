/*
 * Maps the stored horizontal drag to a pixel offset, rounding it, keeping vertical at zero and
 * ignoring density.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class DragOffset(
    private val drag: MutableFloatState,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        return IntOffset(
            drag.floatValue.roundToInt(),
            0,
        )
    }
}
