/*
 * Runs a download in three steps: it asks StudyApi to start the material, waits out the
 * server-given number of seconds while reporting each remaining count, then completes the material
 * and writes the returned file URL to the destination. Callbacks carry progress and errors to the
 * caller. The finally block closes the dialog and resets the count to zero, whether the steps
 * succeed, fail or are canceled.
 */
package org.fenveto.app

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun saveFileCoroutine(
    material: Material,
    context: Context,
    destination: Uri,
    onCountdown: (Int) -> Unit,
    onError: (String) -> Unit,
    onDialogChange: (Boolean) -> Unit,
) {
    try {
        val start = StudyApi.call(
            body = JSONObject()
                .put("action", "start-material")
                .put("materialId", material.id)
                .put("intent", "download"),
        )
        // optInt yields 0 when "seconds" is missing, so the loop is skipped and completion follows
        // at once; a value of 3 reports 3, 2, 1, 0.
        var seconds = start.optInt("seconds")
        onCountdown(seconds)
        // Count down one second at a time before completing the material.
        while (seconds > 0) {
            delay(1_000)
            seconds -= 1
            onCountdown(seconds)
        }

        val finish = StudyApi.call(
            body = JSONObject()
                .put("action", "complete-material")
                .put("id", start.getString("id")),
        )
        val fileUrl = finish.getString("url")
        StudyApi.saveDocument(fileUrl, context, destination)
    } catch (problem: Exception) {
        val canceled = problem is CancellationException
        onError(if (canceled) "Download canceled." else problem.message ?: "Download could not complete.")
        // Any failure removes the document at the destination; runCatching keeps a failed delete
        // from replacing the notice.
        runCatching { DocumentsContract.deleteDocument(context.contentResolver, destination) }
    } finally {
        onDialogChange(false)
        onCountdown(0)
    }
}
