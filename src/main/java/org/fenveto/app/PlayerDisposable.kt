/*
 * Releases whatever player the state holds when the owning effect is disposed, leaving the state's
 * value as is.
 */
package org.fenveto.app

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class PlayerDisposable(
    private val playerState: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        playerState.value?.release()
    }
}
