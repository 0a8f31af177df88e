/*
 * Finds a peer by username and starts a direct chat with them, storing the reply as the active
 * chat and reporting failures through the shared error state.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun openDirectChat(
    username: String,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    active: MutableState<JSONObject?>
) {
    busy.value = true
    error.value = ""
    try {
        val list = StudyApi.call("peers&q=${username.asQuery()}")
        // Matching ignores case; with no match the thrown message becomes the error text, and
        // cancellation is rethrown rather than shown.
        val peer = objects(list, "peers").firstOrNull {
            it.optString("username").equals(username, ignoreCase = true)
        } ?: throw IllegalStateException("No other student has that username.")
        active.value = StudyApi.call(body = JSONObject().put("action", "start-direct").put("peerId", peer.getString("id")))
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (exception: Exception) {
        error.value = exception.message ?: "Could not open this chat."
    } finally {
        busy.value = false
    }
}
