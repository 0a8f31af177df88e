/*
 * Renders one row of a lazy list of JSONObject rows as a full-width button. The class holds the
 * list and the shared screen state. invoke reads the row at the given index and passes it, with
 * that state, to an OpenThreadAction used as the click handler. The button's content comes from
 * ThreadRowContent for the same row.
 */
package org.fenveto.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ChatItemContent(
    private val items: List<JSONObject>,
    private val chat: ChatState,
    private val coroutineScope: CoroutineScope,
    private val userId: String,
    private val prefs: SharedPreferences,
    private val loadingChat: MutableState<Boolean>,
    private val focusedPage: MutableState<String>,
    private val focusedLine: MutableState<String>,
    private val showHistory: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws if the index is outside the list, so the caller's item count must
        // match items.size.
        val item: JSONObject = items[index]
        // Rebuilt only when chat, scope, userId, prefs or the row's JSONObject change. The
        // MutableState holders are not keys, so a change to them alone reuses the earlier action.
        val onClick = remember(chat, coroutineScope, userId, prefs, item) {
            OpenThreadAction(
                row = item,
                chat = chat,
                scope = coroutineScope,
                userId = userId,
                prefs = prefs,
                loadingChat = loadingChat,
                focusedPage = focusedPage,
                focusedLine = focusedLine,
                showHistory = showHistory
            )
        }
        // Each row is a full-width button laid out by ThreadRowContent.
        TextButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
        ) {
            with(ThreadRowContent(item)) { ThreadRow() }
        }
    }
}
