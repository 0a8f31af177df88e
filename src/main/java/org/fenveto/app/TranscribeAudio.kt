package org.fenveto.app

import android.content.Context
import android.net.Uri

/** The transcript of a recorded voice note of [seconds] length, capped at 6000 characters. */
internal suspend fun transcribeVoiceNote(
    context: Context,
    uri: Uri,
    seconds: Int,
): String = StudyApi.media(context, uri, "transcribe", duration = seconds).getString("transcript").trim().take(6000)
