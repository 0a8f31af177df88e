package org.fenveto.app

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import org.json.JSONObject

/**
 * Plays an audio attachment in-app or opens another kind in an external viewer, reporting any
 * failure through error and always clearing busy.
 */
private suspend fun openAttachment(
    audio: Boolean,
    context: Context,
    media: JSONObject,
    player: MutableState<MediaPlayer?>,
    playing: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // An already-created player is resumed instead of downloading the file again.
        if (audio && player.value != null) player.value?.start()
        else {
            val file = StudyApi.downloadMedia(context, media.getString("id"))
            if (audio) {
                val audioPlayer = MediaPlayer()
                audioPlayer.setDataSource(file.absolutePath)
                audioPlayer.prepare()
                // Lets the UI drop its playing flag once the clip ends on its own.
                audioPlayer.setOnCompletionListener { playing.value = false }
                audioPlayer.start()
                player.value = audioPlayer
            } else {
                val uri = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".updates",
                    file
                )
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW
                    ).setDataAndType(
                        uri,
                        media.optString(
                            "mime",
                            "application/pdf"
                        )
                    )
                        .addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                )
                // Returning here skips the playing flag, yet the finally block still clears busy.
                return
            }
        }
        playing.value = true
    } catch (exception: Exception) {
        // Exceptions without a message fall back to a fixed text.
        error.value = exception.message ?: "Attachment could not be opened."
    } finally {
        busy.value = false
    }
}
