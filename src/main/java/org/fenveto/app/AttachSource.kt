/*
 * Attaches a picked source by building or fetching an attachment object, flagging it as from the
 * library and passing it to onPicked; error and busy carry the outcome back to the UI.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun attachSource(
    target: String?,
    source: JSONObject,
    onPicked: (JSONObject) -> Unit,
    onDismiss: () -> Unit,
    onError: (String) -> Unit,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val attachment = if (target != null) {
            JSONObject().put("id", source.getString("id"))
                .put("title", source.optString("title"))
        } else {
            StudyApi.call("source&id=" + source.getString("id"))
        }
        onPicked(attachment.put("library", true))
        onDismiss()
    } catch (exception: Exception) {
        error.value = exception.message ?: "This material could not be attached."
        onError(error.value)
    } finally {
        // Releases the guard AttachSourceClick set, whether attaching succeeded or failed.
        busy.value = false
    }
}
