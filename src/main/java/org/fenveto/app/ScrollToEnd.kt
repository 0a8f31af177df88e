/*
 * Suspending wrapper that scrolls the given list to the conversation end.
 */
package org.fenveto.app

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToEnd(list: LazyListState) {
    list.scrollToConversationEnd()
}
