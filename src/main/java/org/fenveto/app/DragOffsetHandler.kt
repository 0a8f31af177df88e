/*
 * Moves an element with pointer drags. Each drag delta is added to the x and y float state, and
 * the result is clamped into 0..limitX and 0..limitY.
 */
package org.fenveto.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DragOffsetHandler(
    private val limitX: Float,
    private val limitY: Float,
    private val x: MutableFloatState,
    private val y: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, offset ->
            change.consume()
            // Example: with limitX 300, x 290 and a drag of 20, x becomes 300, not 310.
            x.floatValue = (x.floatValue + offset.x).coerceIn(0f, limitX)
            y.floatValue = (y.floatValue + offset.y).coerceIn(0f, limitY)
        }
    }
}
