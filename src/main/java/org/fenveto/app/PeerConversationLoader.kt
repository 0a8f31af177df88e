/*
 * Polls one conversation every 2.5 seconds until cancelled, fetching its messages through StudyApi
 * and publishing them into shared Compose state. For direct (non-group) chats it also records the
 * request state and marks unread peer messages read when the user is viewing the end. The list is
 * only replaced when ids, count or receipts differ, and the view auto-scrolls only for new content
 * while near the bottom. Failures show an error only before the first successful load.
 */
package org.fenveto.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dradalin.api.user.User
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject

internal class PeerConversationLoader(
    private val resource: String,
    private val target: String,
    private val state: LazyListState,
    private val group: Boolean,
    private val loaded: MutableState<Boolean>,
    private val messages: MutableState<List<JSONObject>>,
    private val requestState: MutableState<String>,
    private val conversationVisible: State<Boolean>,
    private val account: State<User?>,
    private val error: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    // Polls the conversation until the surrounding effect is cancelled.
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            try {
                val json = StudyApi.call(resource + asQuery(target))
                val array = objects(json, "messages")
                val wasLoaded = loaded.value
                // True on the first load, or when the list cannot scroll further or is empty, so
                // auto-scroll and read marking never pull away a user reading older messages.
                val nearBottom =
                    !wasLoaded ||
                        !state.canScrollForward ||
                        messages.value.isEmpty()
                if (!group) {
                    requestState.value = json.optString("requestState")
                    if (conversationVisible.value &&
                        nearBottom &&
                        array.any {
                            it.optString("sender_id") != account.value?.id &&
                                !it.optBoolean("is_read")
                        }
                    ) {
                        StudyApi.call(
                            body = JSONObject().put("action", "direct-read").put("conversationId", target),
                        )
                        PeerUpdates.changed()
                    }
                }
                // Compares last id and count, so 5 messages ending in id "9" against 5 ending in
                // "9" count as unchanged.
                val changed = array.lastOrNull()?.optString("id") !=
                    messages.value.lastOrNull()?.optString("id") ||
                    array.size != messages.value.size
                // Same messages, but read receipts may still have changed.
                val receiptChanged = !changed &&
                    array.map { it.optString("receipt") } !=
                    messages.value.map { it.optString("receipt") }
                if (changed || receiptChanged) {
                    messages.value = array
                    if (changed && nearBottom && array.isNotEmpty()) {
                        state.scrollToConversationEnd()
                    }
                }
                loaded.value = true
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                // Once loaded, later failures keep the old messages silently and the loop retries
                // after the delay.
                if (!loaded.value) {
                    error.value = exception.message ?: "Unable to load this conversation."
                }
            }
            delay(2500)
        }
    }
}
