/*
 * Feeds Compose horizontal drag gestures into the swipe-to-reply helpers, which all share one drag
 * state. Each move goes to SwipeDragChange; release runs SwipeReleaseAction, which may set the
 * reply target; cancel runs SwipeReset, so the offset returns to zero either way.
 */
package org.fenveto.app

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import org.json.JSONObject

internal class SwipeToReplyHandler(
    private val message: JSONObject,
    private val drag: MutableFloatState,
    private val replyTo: MutableState<JSONObject?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragEnd = SwipeReleaseAction(message, drag, replyTo),
            onDragCancel = SwipeReset(drag),
            onHorizontalDrag = SwipeDragChange(drag),
        )
    }
}
