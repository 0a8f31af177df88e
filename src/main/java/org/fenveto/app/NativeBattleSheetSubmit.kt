/*
 * Builds one answer per question number found in either map, visiting each number once because the
 * key sets are merged as a union. Any scanned photo is uploaded from a temporary file, and
 * everything is then sent as a battle-submit action. Success bumps the revision, failure stores
 * the error text, and busy is cleared either way.
 */
package org.fenveto.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun submitBattleSolutions(
    typed: Map<Int, Any>,
    scans: Map<Int, SolutionPhoto>,
    target: String,
    context: Context,
    selected: MutableState<String>,
    revision: MutableIntState,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val answers = org.json.JSONObject()
        (typed.keys + scans.keys).forEach { number ->
            val answer = org.json.JSONObject().put("text", typed[number] ?: "")
            scans[number]?.let { scan ->
                val (file, uri) = mediaFile(context, ".jpg")
                try {
                    writeScanPhoto(file, scan)
                    val media = StudyApi.media(context, uri, target = target)
                    answer.put("imageAttachmentId", media.getString("id"))
                } finally {
                    // Runs even when the upload throws, so the temporary photo is always removed.
                    file.delete()
                }
            }
            answers.put(number.toString(), answer)
        }
        val body = battleAction(selected, "battle-submit")
            .put("target", target)
            .put("answers", answers)
        StudyApi.call(body = body)
        revision.intValue = revision.intValue + 1
    } catch (exception: Exception) {
        // Cancellation is rethrown so the coroutine still stops instead of showing an error.
        if (exception is CancellationException) throw exception
        error.value = exception.message ?: "Could not submit solutions."
    } finally {
        busy.value = false
    }
}
