/*
 * Holds a picked photo both as base64 text and as a bitmap, and offers a picker that either
 * launches the system content chooser or shows the chosen photo with a remove button. A picked
 * image goes through compactPhoto on a coroutine and reaches the caller through onChange. A
 * failure goes to onError instead.
 */
package org.fenveto.app

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Within this file only the bitmap is read, for the thumbnail.
 */
data class SolutionPhoto(val base64: String, val bitmap: Bitmap)

/** Adds a photo of written working (shown as a thumbnail), or removes it ([onChange] with null). */
@Composable
fun SolutionPhotoPicker(photo: SolutionPhoto?, enabled: Boolean, onChange: (SolutionPhoto?) -> Unit, onError: (String) -> Unit) {
    val context = LocalContext.current
    /**
     * The scope lives as long as this composable stays in the composition, so a running compaction
     * is cancelled when it leaves.
     */
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            try {
                onChange(compactPhoto(context, uri))
            } catch (e: Exception) {
                onError(e.safeMessage())
            }
        }
    }
    if (photo == null) {
        // Accepts any image MIME type.
        OutlinedButton(onClick = { picker.launch("image/*") }, enabled = enabled) {
            Icon(Icons.Outlined.AddAPhoto, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Add a photo of your working")
        }
    } else Row(verticalAlignment = Alignment.CenterVertically) {
        Image(photo.bitmap.asImageBitmap(), "Photo of your working", Modifier.size(72.dp))
        TextButton(onClick = { onChange(null) }, enabled = enabled) { Text("Remove photo") }
    }
}
