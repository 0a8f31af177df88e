/*
 * Turns pinch and drag gestures into updates of three shared float states: a zoom factor clamped
 * to 1–4 and x/y pan offsets.
 */
package org.fenveto.app

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DocumentZoomGesture(
    private val zoom: MutableFloatState,
    private val panX: MutableFloatState,
    private val panY: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() =
        detectTransformGestures(panZoomLock = false) { _, pan, gestureZoom, _ ->
            zoom.floatValue = (zoom.floatValue * gestureZoom).coerceIn(1f, 4f)
            // Panning only accumulates while zoomed in; pinching from 1.5 by 0.5 gives 0.75,
            // clamped to 1, which resets both offsets to 0.
            panX.floatValue = if (zoom.floatValue > 1f) panX.floatValue + pan.x else 0f
            panY.floatValue = if (zoom.floatValue > 1f) panY.floatValue + pan.y else 0f
        }
}
