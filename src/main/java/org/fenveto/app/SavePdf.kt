/*
 * Copies a finished PDF file to a user-chosen content Uri on the IO dispatcher. It reports the
 * outcome through note and clears busy on success, failure or cancellation.
 */
package org.fenveto.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun savePdf(context: Context, destination: Uri, file: File, note: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        withContext(Dispatchers.IO) {
            // A null stream fails the check, and its message becomes the note.
            context.contentResolver.openOutputStream(destination).use { output ->
                check(output != null) { "Could not open the selected location." }
                file.inputStream().use { input -> input.copyTo(output) }
            }
        }
        note.value = "Your PDF was saved."
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a save
        // error.
        if (error is CancellationException) throw error
        note.value = error.message ?: "Could not save the PDF."
    } finally {
        busy.value = false
    }
}
