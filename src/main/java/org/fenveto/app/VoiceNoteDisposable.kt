/*
 * Shows a mic button that toggles audio recording. A tap while idle starts a MediaRecorder that
 * writes AAC in MPEG-4 to a new .m4a file, first asking for RECORD_AUDIO when it is not granted.
 * The next tap stops it and reports the file's uri and the elapsed whole seconds. The recorder,
 * the output uri and the start time live in remembered state, and a disposable effect releases the
 * recorder and any player when the button leaves composition.
 */
package org.fenveto.app

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

private class VoiceNoteDisposable(private val scope: DisposableEffectScope, private val recorder: MutableState<MediaRecorder?>, private val player: MutableState<MediaPlayer?>) : DisposableEffectResult {

    override fun dispose() {

        // stop throws when the recorder captured no valid audio, so it is wrapped to let release
        // still run.
        runCatching { recorder.value?.stop() }

        recorder.value?.release()

        player.value?.release()

    }

}

/**
 * Records a voice note on the first tap and stops on the second, then hands over the file and its
 * length in seconds. The microphone permission is asked for when it is missing.
 */
@Composable
fun VoiceNoteButton(enabled: Boolean, onRecorded: (Uri, Int) -> Unit, onError: (String) -> Unit) {
    val context = LocalContext.current
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val output = remember { mutableStateOf<Uri?>(null) }
    val started = remember { mutableLongStateOf(0L) }
    DisposableEffect(Unit) { VoiceNoteDisposable(this, recorder, player) }
    fun start() {
        val (file, uri) = mediaFile(context, ".m4a")
        // The Context constructor exists from API 31; older releases use the deprecated
        // no-argument one.
        val next = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            // MediaRecorder needs this order: source, format, encoder, file, then prepare and
            // start.
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setOutputFile(file.path)
            next.prepare()
            next.start()
            // Stored only after start succeeds, so a failed setup never shows the stop icon.
            recorder.value = next
            output.value = uri
            started.longValue = SystemClock.elapsedRealtime()
        } catch (e: Exception) {
            // The recorder was never put in state, so it is released here or nowhere.
            next.release()
            onError(e.safeMessage())
        }
    }
    fun stop() {
        val current = recorder.value ?: return
        // Cleared first, so the button returns to idle even when stop fails.
        recorder.value = null
        val stopped = runCatching { current.stop() }
        current.release()
        val uri = output.value
        // Integer division truncates, so an elapsed time of 2900 ms reports 2 seconds; a failed
        // stop or a missing uri gives the too-short message.
        if (stopped.isSuccess && uri != null) onRecorded(uri, ((SystemClock.elapsedRealtime() - started.longValue) / 1000).toInt())
        else onError("The voice note was too short. Hold on a little longer and try again.")
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) start() else onError("Allow microphone access to record a voice note.")
    }
    val recording = recorder.value != null
    // The button stays enabled while recording, so a recording can still be stopped after enabled
    // turns false.
    IconButton(
        onClick = {
            when {
                recording -> stop()
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> start()
                else -> permission.launch(Manifest.permission.RECORD_AUDIO)
            }
        },
        enabled = enabled || recording
    ) { Icon(if (recording) Icons.Outlined.Stop else Icons.Outlined.Mic, if (recording) "Stop recording" else "Record a voice note") }
}
