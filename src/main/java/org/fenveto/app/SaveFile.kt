package org.fenveto.app

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

private suspend fun saveFile(
    material: Material,
    context: Context,
    uri: Uri,
    secondsDelegate: MutableIntState,
    noticeDelegate: MutableState<String>,
    downloadingDelegate: MutableState<Boolean>,
) {
    try {
        val start = StudyApi.call(
            body = JSONObject()
                .put("action", "start-material")
                .put("materialId", material.id)
                .put("intent", "download"),
        ) as JSONObject
        // A missing "seconds" gives 0 from optInt, which skips the countdown entirely.
        secondsDelegate.intValue = start.optInt("seconds")
        // Count down one second at a time before completing the material.
        while (secondsDelegate.intValue > 0) {
            delay(1_000)
            secondsDelegate.intValue -= 1
        }

        val finish = StudyApi.call(
            body = JSONObject()
                .put("action", "complete-material")
                .put("id", start.getString("id")),
        ) as JSONObject
        val fileUrl = finish.getString("url")
        StudyApi.saveDocument(fileUrl, context, uri)
        noticeDelegate.value = "Your material has been saved."
    } catch (problem: Exception) {
        // Coroutine cancellation on the JVM arrives as this exception type, so it gets its own
        // notice.
        val canceled = problem is CancellationException
        noticeDelegate.value = if (canceled) {
            "Download canceled."
        } else {
            problem.message ?: "Download could not complete."
        }
        // Any failure removes the document at uri; runCatching keeps a failed delete from
        // replacing the notice.
        runCatching { DocumentsContract.deleteDocument(context.contentResolver, uri) }
    } finally {
        downloadingDelegate.value = false
        // Clears any remaining countdown when the wait was interrupted.
        secondsDelegate.intValue = 0
    }
}
