/*
 * Shrinks the photo at uri with compactPhoto, decodes its base64 payload into a new .jpg from
 * mediaFile on the IO dispatcher, then passes StudyApi.media's result to onPicked before calling
 * onDismiss.
 */
package org.fenveto.app

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun attachCameraPhoto(

    context: Context,

    uri: Uri,

    onPicked: (JSONObject) -> Unit,

    target: String?,

    onDismiss: () -> Unit,

    error: MutableState<String>,

    busy: MutableState<Boolean>,

) {

    try {

        val upload = compactPhoto(context, uri)

        val file = mediaFile(context, ".jpg")

        withContext(Dispatchers.IO) { file.first.writeBytes(Base64.decode(upload.base64, Base64.DEFAULT)) }

        onPicked(StudyApi.media(context, file.second, target = target))

        onDismiss()

    } catch (problem: Exception) {

        // An exception skips the remaining steps and shows its message, or this fixed text when it
        // has none.
        error.value = problem.message ?: "Photo could not be attached."

    } finally {

        // Cleared whether the attach succeeded or failed; this function never sets busy to true.
        busy.value = false

    }

}
