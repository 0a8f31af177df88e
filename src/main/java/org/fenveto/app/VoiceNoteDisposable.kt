package org.fenveto.app

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private class VoiceNoteDisposable(private val scope: DisposableEffectScope, private val recorder: MutableState<MediaRecorder?>, private val player: MutableState<MediaPlayer?>) : DisposableEffectResult {

    override fun dispose() {

        // stop() throws if recording never started. Catching it lets both releases still run.
        runCatching { recorder.value?.stop() }

        recorder.value?.release()

        player.value?.release()

    }

}
