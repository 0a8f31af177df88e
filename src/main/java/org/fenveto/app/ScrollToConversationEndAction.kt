/*
 * Wraps a LazyListState as a suspend function object taking a CoroutineScope; invoking it scrolls
 * that list to the conversation end.
 */
package org.fenveto.app

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

private class ScrollToConversationEndAction(
    private val state: LazyListState,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        state.scrollToConversationEnd()
    }
}
