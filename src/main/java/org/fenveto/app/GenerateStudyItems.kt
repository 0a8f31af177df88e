/*
 * Requests generated study items from the study service, then saves the returned thread, appends
 * the reply to the chat and closes study mode. Any failure becomes the chat's error instead.
 */
package org.fenveto.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun generateStudyItems(
    mode: String,
    topic: String,
    count: Int,
    useChat: Boolean,
    chat: ChatState,
    focusedPage: MutableState<String>,
    focusedLine: MutableState<String>,
    userId: String,
    prefs: SharedPreferences,
    studyMode: MutableState<String?>,
) {
    try {
        val target = if (focusedPage.value.isNotBlank()) "Page ${focusedPage.value}" + (if (focusedLine.value.isNotBlank()) " line ${focusedLine.value}" else "") + ". " else ""
        val payload = JSONObject().put("action", "study-generate").put("mode", mode).put("topic", target + topic).put("count", count).put("useConversation", useChat)
        chat.threadId?.let { payload.put("threadId", it) }
        chat.source?.let { payload.put("sourceMaterialId", it.getString("id")) }
        val data = StudyApi.call(body = payload)
        chat.threadId = data.getString("threadId")
        rememberThread(userId, prefs, chat)
        chat.messages.add("assistant" to data.getString("content"))
        studyMode.value = null
    } catch (error: Exception) {
        chat.error = error.message ?: "Study items could not be generated."
    } finally {
        // Runs on success and failure alike.
        chat.sending = false
    }
}
