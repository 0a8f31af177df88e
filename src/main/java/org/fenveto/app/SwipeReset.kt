/*
 * Snaps the swipe drag back to zero without setting a reply.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableFloatState

internal class SwipeReset(
    private val drag: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        drag.floatValue = 0f
    }
}
