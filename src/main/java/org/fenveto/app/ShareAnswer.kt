/*
 * Requests a share link for an answer in the current thread, then opens the system share chooser
 * with the returned URL.
 */
package org.fenveto.app

import android.content.Context
import android.content.Intent
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun shareAnswer(
    chat: ChatState,
    text: String,
    context: Context
) {
    try {
        val out = StudyApi.call(
            body = JSONObject().put(
                "action",
                "share-answer"
            ).put("threadId", chat.threadId).put("content", text)
        )
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, out.getString("url")),
                "Share Fenveto link"
            )
        )
    } catch (error: Exception) {
        // Rethrows cancellation so a cancelled coroutine is not reported as a share error.
        if (error is CancellationException) throw error
        // Falls back to a fixed message when the exception has none.
        chat.error = error.message ?: "Could not create a share link."
    }
}
