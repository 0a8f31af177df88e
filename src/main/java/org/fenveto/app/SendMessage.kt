/*
 * Posts a message body, merges the returned message into the list, scrolls to the end and clears
 * draft, attachment and reply; failures set error, cancellation is rethrown and busy is cleared
 * regardless.
 */
package org.fenveto.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun sendMessage(body: JSONObject, state: LazyListState, group: Boolean, messages: MutableState<List<JSONObject>>, requestState: MutableState<String>, draft: MutableState<String>, attachment: MutableState<JSONObject?>, replyTo: MutableState<JSONObject?>, refresh: MutableIntState, error: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        val created = StudyApi.call(body = body).getJSONObject("message")
        // distinctBy on id keeps the first copy, so a message already in the list is not
        // duplicated.
        messages.value = (messages.value + created).distinctBy { it.getString("id") }
        state.scrollToConversationEnd()
        // Only a direct chat whose request is still new moves to outgoing after the first send.
        if (!group && requestState.value == "new") requestState.value = "outgoing"
        draft.value = ""
        attachment.value = null
        replyTo.value = null
        refresh.intValue++
        PeerUpdates.changed()
    } catch (cause: Exception) {
        if (cause is CancellationException) throw cause
        error.value = cause.message ?: "Message could not be sent."
    } finally {
        busy.value = false
    }
}
