/*
 * Fetches the conversation list and publishes it into histories, putting any failure's message on
 * the chat.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadHistories(
    chat: ChatState,
    histories: MutableState<List<JSONObject>>,
    loadingHistory: MutableState<Boolean>
) {
    try {
        val conversations = StudyApi.call("conversations").getJSONArray("conversations")
        histories.value = (0 until conversations.length()).map { conversations.getJSONObject(it) }
    } catch (e: Exception) {
        chat.error = e.message
    } finally {
        // Runs on success or failure, so the loading indicator is cleared either way.
        loadingHistory.value = false
    }
}
