package org.fenveto.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * Receives (canScrollForward, canScrollBackward) pairs; outside a drag, a list that can still
 * scroll leaves followLatest unchanged.
 */
private class FollowLatestCollector(
    private val dragging: State<Boolean>,
    private val followLatest: MutableState<Boolean>,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (canScrollForward, canScrollBackward) = value
        // While dragging, follow the latest message only when scrolled to the end;
        // otherwise re-enable following once the list cannot scroll at all.
        when {
            dragging.value -> followLatest.value = !canScrollBackward
            !canScrollForward && !canScrollBackward -> followLatest.value = true
        }
    }
}
