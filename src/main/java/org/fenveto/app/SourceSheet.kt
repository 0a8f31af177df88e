package org.fenveto.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Picks the source a question, a study set or a chat message ([target], the conversation) works
 * from: a library material, a camera photo or a file. [onAttached] gets the attachment and the
 * sheet closes; a library material that can't be attached is also reported through [onMessage].
 */
@Composable
fun NativeSourceSheet(onDismiss: () -> Unit, onAttached: (JSONObject) -> Unit, onMessage: (String) -> Unit, target: String? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val upload = remember { mutableStateOf<JSONObject?>(null) }
    var materials by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var photo by remember { mutableStateOf<Uri?>(null) }
    LaunchedEffect(LocalReconnects.current) {
        try {
            materials = StudyApi.call("library").objects("materials")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            error.value = e.safeMessage()
        }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val uri = photo
        if (taken && uri != null) {
            busy.value = true
            scope.launch { attachCameraPhoto(context, uri, onAttached, target, onDismiss, error, busy) }
        }
    }
    val file = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            busy.value = true
            scope.launch {
                uploadAttachment(context, uri, target, 0, upload, error, busy)
                upload.value?.let { onAttached(it); onDismiss() }
            }
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = MaterialTheme.colorScheme.background) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp).navigationBarsPadding(),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item { Text("Attach a source", fontFamily = WebsiteDisplay, fontSize = 26.sp) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { mediaFile(context, ".jpg").second.let { photo = it; camera.launch(it) } },
                        enabled = !busy.value
                    ) { Text("Take a photo") }
                    OutlinedButton(onClick = { file.launch(arrayOf("*/*")) }, enabled = !busy.value) { Text("Upload a file") }
                }
            }
            if (busy.value) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            if (error.value.isNotBlank()) item { Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            item { Text("From the library", color = muted, fontSize = 13.sp) }
            items(materials) { material ->
                SourceSheetItem(material, scope, target, onAttached, onDismiss, onMessage, busy, error)
            }
        }
    }
}
