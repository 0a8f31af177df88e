/*
 * Shows a chat attachment as a button and opens it on tap: audio is downloaded once, played in a
 * MediaPlayer kept in composition state, then paused or resumed in place, while other files go to
 * an external viewer. The composable owns player, playing, error and busy and passes them to
 * openAttachment, which runs in a coroutine and writes results back. busy disables the button
 * during each download or start.
 */
package org.fenveto.app

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A received or sent chat file (the media object from /api/study-media): audio plays and pauses
 * in the app, any other kind opens in a viewer through the FileProvider.
 */
@Composable
fun NativeAttachmentMessage(media: JSONObject) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val playing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Either signal marks audio, so a file with mime "audio/mpeg" and one with kind "audio" and
    // any mime both play in the app.
    val audio = media.optString("mime").startsWith("audio/") || media.optString("kind") == "audio"
    // Keyed on the media id, so the player is released when the bubble leaves composition or shows
    // another file.
    DisposableEffect(media.optString("id")) { onDispose { player.value?.release(); player.value = null } }
    // A tap on playing audio pauses synchronously; every other tap clears the old error and runs
    // openAttachment.
    OutlinedButton(enabled = !busy.value, onClick = {
        if (audio && playing.value) { player.value?.pause(); playing.value = false }
        else { busy.value = true; error.value = ""; scope.launch { openAttachment(audio, context, media, player, playing, error, busy) } }
    }) {
        Icon(if (!audio) Icons.Outlined.AttachFile else if (playing.value) Icons.Outlined.Pause else Icons.Outlined.PlayArrow, null)
        Text(media.optString("name").ifBlank { "Attachment" }, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
}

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
        // An existing player is reused, so only the first play downloads the file.
        if (audio && player.value != null) player.value?.start()
        else {
            val file = StudyApi.downloadMedia(context, media.getString("id"))
            if (audio) {
                val audioPlayer = MediaPlayer()
                // A file the player rejects releases it before the failure is shown.
                try {
                    audioPlayer.setDataSource(file.absolutePath)
                    audioPlayer.prepare()
                } catch (e: Exception) { audioPlayer.release(); throw e }
                // Resets the icon when playback ends; the next tap then calls start on this same
                // player.
                audioPlayer.setOnCompletionListener { playing.value = false }
                audioPlayer.start()
                player.value = audioPlayer
            } else {
                // The URI authority is the package name plus a fixed suffix, which has to match a
                // FileProvider declared for the app.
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
                // Returns before playing is set, so a viewed file leaves the play state untouched;
                // the finally block still clears busy.
                return
            }
        }
        playing.value = true
    } catch (exception: Exception) {
        error.value = exception.message ?: "Attachment could not be opened."
    } finally {
        busy.value = false
    }
}
