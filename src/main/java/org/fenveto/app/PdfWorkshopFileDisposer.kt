/*
 * Deletes the given file, if any, when the effect is disposed.
 */
package org.fenveto.app

import java.io.File

internal class PdfWorkshopFileDisposer(private val file: File?) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        file?.delete()
    }
}
