/*
 * Uploads the picked media to the server and stores the result as the pending attachment, clearing
 * any old error; failures set error and busy is cleared regardless.
 */
package org.fenveto.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun uploadAttachment(context: Context, uri: Uri, target: String?, duration: Int, attachment: MutableState<JSONObject?>, error: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        attachment.value = StudyApi.media(context, uri, target = target, duration = duration)
        error.value = ""
    } catch (cause: Exception) {
        // Cancellation propagates instead of becoming an error.
        if (cause is CancellationException) throw cause
        error.value = cause.message.orEmpty()
    } finally {
        busy.value = false
    }
}
