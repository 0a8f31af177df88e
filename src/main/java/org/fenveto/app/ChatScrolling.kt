package org.fenveto.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos

suspend fun LazyListState.scrollToConversationEnd() {
    // Wait one frame so the layout info includes newly added items.
    withFrameNanos { }
    // An empty list gives -1, so no scroll is attempted.
    val lastIndex = layoutInfo.totalItemsCount - 1
    if (lastIndex >= 0) {
        animateScrollToItem(lastIndex)
    }
}
