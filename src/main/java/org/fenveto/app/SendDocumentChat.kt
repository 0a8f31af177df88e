/*
 * Sends one question about a material to StudyApi as a document-chat action and records the
 * exchange in Compose state. The threadId from each response is stored and sent with the next
 * call, so later questions continue that thread. On failure the error text is set and the question
 * is put back into the input. busy is cleared in every case.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun sendDocumentChat(
    question: String,
    page: Int,
    material: Material,
    thread: MutableState<String?>,
    messages: MutableState<List<Pair<String, String>>>,
    error: MutableState<String?>,
    input: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Prefix the current page unless the question already refers to one.
        val hasPage = Regex("""(?i)\b(?:page|pg\.?)\s*\d+|\b\d+(?:st|nd|rd|th)?\s*page""")
            .containsMatchIn(question)
        // Example: "what is this?" asked on page 4 is sent as "Page 4: what is this?".
        val message = if (hasPage) question else "Page $page: $question"
        val payload = JSONObject().put("action", "document-chat")
            .put("materialId", material.id)
            .put("message", message)
        thread.value?.let { payload.put("threadId", it) }
        val response = StudyApi.call(body = payload)
        // getString throws if threadId is missing, which jumps to the catch before the thread or
        // messages change.
        thread.value = response.getString("threadId")
        // The stored user message is the question as typed, without the page prefix.
        messages.value = messages.value +
            ("user" to question) +
            ("assistant" to response.getString("answer"))
    } catch (requestError: Exception) {
        // The exception message may be null, hence the fallback text.
        error.value = requestError.message ?: "Please try again."
        input.value = question
    } finally {
        busy.value = false
    }
}
