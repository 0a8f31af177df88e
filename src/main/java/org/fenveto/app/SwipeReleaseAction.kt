/*
 * On drag end, makes the message the reply target if dragged past 60, then always snaps the drag
 * back to zero.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SwipeReleaseAction(
    private val message: JSONObject,
    private val drag: MutableFloatState,
    private val replyTo: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        if (drag.floatValue > 60f) {
            replyTo.value = message
        }
        drag.floatValue = 0f
    }
}
