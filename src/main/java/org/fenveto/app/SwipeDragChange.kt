/*
 * Accumulates horizontal drag clamped to 0..110; leftward movement is consumed only while already
 * shifted, so a plain left drag passes through.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class SwipeDragChange(
    private val drag: MutableFloatState,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        amount: Float,
    ) {
        if (amount > 0f || drag.floatValue > 0f) {
            change.consume()
            drag.floatValue = (drag.floatValue + amount).coerceIn(0f, 110f)
        }
    }
}
