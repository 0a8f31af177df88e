/*
 * Asks the server to accept a direct conversation, marks the request accepted and bumps refresh;
 * failures go to error and busy is cleared either way.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun directAccept(target: String, requestState: MutableState<String>, refresh: MutableIntState, error: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        StudyApi.call(body = JSONObject().put("action", "direct-accept").put("conversationId", target))
        requestState.value = "accepted"
        refresh.intValue++
    } catch (cause: Exception) {
        // Cancellation is rethrown, not shown as an error.
        if (cause is CancellationException) throw cause
        error.value = cause.message.orEmpty()
    } finally {
        busy.value = false
    }
}
