/*
 * Decodes a photo's Base64 text and writes the bytes to a file on the IO dispatcher.
 */
package org.fenveto.app

import android.util.Base64
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun writeScanPhoto(file: File, photo: SolutionPhoto) {
    withContext(Dispatchers.IO) {
        file.writeBytes(Base64.decode(photo.base64, Base64.DEFAULT))
    }
}
