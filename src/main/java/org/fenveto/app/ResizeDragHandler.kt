/*
 * Resizes an element with pointer drags. Each drag delta is converted from pixels to dp and added
 * to the width and height float state. The result is then bounded above by the maximum size less
 * 16 and below by 260 by 240.
 */
package org.fenveto.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

internal class ResizeDragHandler(
    private val density: Density,
    private val maxW: Float,
    private val maxH: Float,
    private val width: MutableFloatState,
    private val height: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, offset ->
            change.consume()
            // Example: maxW 400 gives an upper bound of 384. When the bound is below 260 the
            // minimum drops to it, so maxW 200 pins the width at 184.
            val maxWidth = maxW - 16f
            // The offset is in pixels while width is in dp, so the delta goes through density
            // first; at density 2, a 40 px drag adds 20.
            width.floatValue = (width.floatValue + with(density) { offset.x.toDp().value })
                .coerceIn(260f.coerceAtMost(maxWidth), maxWidth)
            val maxHeight = maxH - 16f
            height.floatValue = (height.floatValue + with(density) { offset.y.toDp().value })
                .coerceIn(240f.coerceAtMost(maxHeight), maxHeight)
        }
    }
}
