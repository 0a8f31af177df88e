/*
 * Combines the selected sources into a PDF, makes non-members sit through a countdown, then opens
 * the save dialog.
 */
package org.fenveto.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private suspend fun pdfWorkshopSave(context: Context, selection: List<Uri>, lifecycle: androidx.lifecycle.Lifecycle, save: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>, membership: MutableState<Boolean?>, prepared: MutableState<File?>, promotion: androidx.compose.runtime.MutableIntState, note: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        val member = StudyApi.call("membership").optBoolean("paid")
        membership.value = member
        prepared.value = combinePdfSources(context, selection, if (member) null else 15)
        if (!member) {
            promotion.intValue = 30
            // Counts down from 30, one step per second and only while the lifecycle is resumed, so
            // a backgrounded app pauses the wait.
            while (promotion.intValue > 0) {
                delay(1_000)
                if (lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) promotion.intValue -= 1
            }
        }
        promotion.intValue = 0
        save.launch("fenveto-study-pack.pdf")
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        note.value = exception.message ?: "These files could not be converted."
    } finally {
        // Runs on every exit path, clearing busy and the countdown.
        busy.value = false
        promotion.intValue = 0
    }
}
