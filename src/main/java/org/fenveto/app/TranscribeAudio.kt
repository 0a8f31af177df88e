package org.fenveto.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

private suspend fun transcribeAudio(
    context: Context,
    uri: Uri,
    chat: ChatState,
    mediaBusy: MutableState<Boolean>,
) {
    try {
        val data = StudyApi.media(context, uri, "transcribe")
        // The transcript is appended after a space, then the text is trimmed and capped at 6000
        // characters.
        chat.input = (chat.input + " " + data.getString("transcript")).trim().take(6000)
    } catch (error: Exception) {
        chat.error = error.message
    } finally {
        // Busy always clears, whether or not transcription failed.
        mediaBusy.value = false
    }
}
