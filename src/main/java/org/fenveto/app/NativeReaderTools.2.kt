package org.fenveto.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Floating assistant panel over the reader. Panel size is kept in dp and its position in px, and
 * both are clamped so the panel stays on screen.
 */
@Composable
fun NativeReaderTools(material: Material, page: Int = 1, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val context = LocalContext.current
    var showAssistant by remember { mutableStateOf(false) }
    var minimized by remember { mutableStateOf(false) }
    var offsetX by remember { mutableFloatStateOf(12f) }
    var offsetY by remember { mutableFloatStateOf(12f) }
    var panelWidth by remember { mutableFloatStateOf(320f) }
    var panelHeight by remember { mutableFloatStateOf(440f) }
    var question by remember { mutableStateOf("") }
    var thread by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var conversationId by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Null until the membership check has answered.
    var paid by remember { mutableStateOf<Boolean?>(null) }

    // Keyed on the material, so opening another material checks membership again. On failure paid
    // stays null and the panel keeps showing the "checking" message. Cancellation is rethrown so
    // the effect stops when the key changes or the panel leaves composition.
    LaunchedEffect(material.id) {
        try {
            paid = StudyApi.call("membership").optBoolean("paid")
        } catch (e: Exception) {
            if (e is CancellationException) {
                throw e
            }
        }
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val mw = maxWidth.value
        val mh = maxHeight.value
        // Leaves a 16dp margin. The floor of 1 keeps coerceIn valid on tiny or zero constraints,
        // since coerceIn throws when its minimum exceeds its maximum.
        val maxW = max(1f, mw - 16f)
        val maxH = max(1f, mh - 16f)
        // Shrinks a remembered panel size when the available space changes, for example on
        // rotation.
        LaunchedEffect(mw, mh) {
            panelWidth = panelWidth.coerceIn(1f, maxW)
            panelHeight = panelHeight.coerceIn(1f, maxH)
        }
        // Largest offsets, in px, that keep the panel on screen.
        val pxW = with(density) { (mw - panelWidth - 8f).dp.toPx() }.coerceAtLeast(0f)
        // For example, mw = 400 and panelWidth = 320 give 72dp, or 144px at density 2.0. The floor
        // of 0 keeps the range valid when the panel is wider than the space.
        val pxH = with(density) { (mh - panelHeight - 8f).dp.toPx() }.coerceAtLeast(0f)
        // Pulls the panel back on screen whenever the bounds shrink, not only while it is being
        // dragged.
        LaunchedEffect(pxW, pxH) {
            offsetX = offsetX.coerceIn(0f, pxW)
            offsetY = offsetY.coerceIn(0f, pxH)
        }

        // Minimizing or closing only hides the panel. The thread, question and conversation stay
        // remembered and come back when it is reopened.
        if (!showAssistant || minimized) {
            FilledTonalButton(
                onClick = { showAssistant = true; minimized = false },
                modifier = Modifier.align(Alignment.BottomEnd).padding(14.dp)
            ) {
                OfficialMark(size = 26.dp, showText = false)
                Text("Boss AI", modifier = Modifier.padding(start = 6.dp))
            }
        }

        if (showAssistant && !minimized) {
            Surface(
                modifier = Modifier
                    .offset { IntOffset(offsetX.roundToInt(), offsetY.roundToInt()) }
                    .width(panelWidth.dp)
                    .height(panelHeight.dp),
                shape = RoundedCornerShape(22.dp),
                tonalElevation = 2.dp,
                shadowElevation = 12.dp
            ) {
                Box {
                    Column(Modifier.fillMaxSize()) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(sage)
                                .pointerInput(pxW, pxH) {
                                    // pointerInput is keyed on the bounds, so this gesture block
                                    // restarts with the current pxW and pxH instead of keeping the
                                    // values captured when it started.
                                    detectDragGestures { change, dragAmount ->
                                        change.consume()
                                        // dragAmount is in px, which matches offsetX, offsetY and
                                        // the IntOffset given to offset.
                                        offsetX = (offsetX + dragAmount.x).coerceIn(0f, pxW)
                                        offsetY = (offsetY + dragAmount.y).coerceIn(0f, pxH)
                                    }
                                }
                                .padding(start = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            OfficialMark(size = 24.dp)
                            Text("Boss AI", modifier = Modifier.weight(1f).padding(start = 8.dp), fontSize = 14.sp)
                            IconButton(onClick = { minimized = true }) {
                                Icon(Icons.Outlined.Remove, contentDescription = "Minimize Boss AI")
                            }
                            IconButton(onClick = { showAssistant = false }) {
                                Icon(Icons.Outlined.Close, contentDescription = "Close Boss AI")
                            }
                        }
                        // Both null (still checking or failed) and false show the gate. Only a
                        // confirmed true shows the chat.
                        if (paid != true) {
                            Column(Modifier.weight(1f).padding(20.dp), verticalArrangement = Arrangement.Center) {
                                Text("Keep the page and explanation together.", fontSize = 24.sp, fontFamily = WebsiteDisplay)
                                Spacer(Modifier.height(12.dp))
                                Text(
                                    when (paid) {
                                        false -> "Inline library study is included with SyllaPlus. Your free account can read this material and ask about a topic in Boss AI."
                                        else -> "Checking your membership. Close and reopen the material if your connection was interrupted."
                                    },
                                    fontSize = 14.sp
                                )
                                if (paid == false) {
                                    TextButton(onClick = {
                                        context.startActivity(
                                            Intent(context, MainActivity::class.java)
                                                .setData(Uri.parse("fenveto://billing"))
                                        )
                                    }) { Text("Manage membership") }
                                }
                            }
                        } else {
                            LazyColumn(
                                modifier = Modifier.weight(1f),
                                contentPadding = PaddingValues(16.dp),
                                verticalArrangement = Arrangement.spacedBy(18.dp)
                            ) {
                                if (thread.isEmpty()) {
                                    item { Text("Ask about this page.", color = muted, fontSize = 14.sp) }
                                }
                                items(thread) { (asked, answer) ->
                                    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                                        Text(asked, color = muted, fontSize = 14.sp)
                                        Text(answer, fontSize = 14.sp)
                                    }
                                }
                                if (loading) {
                                    item {
                                        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                                            OfficialMark(28.dp, showText = false)
                                            Text("Looking through the viewer's page, selection, and cite map…", color = muted, fontSize = 14.sp)
                                        }
                                    }
                                }
                            }
                            if (error.isNotBlank()) {
                                Text(error, modifier = Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                            }
                            Row(
                                modifier = Modifier.padding(12.dp),
                                verticalAlignment = Alignment.Bottom,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                OutlinedTextField(
                                    value = question,
                                    onValueChange = { question = it.take(6_000) },
                                    modifier = Modifier.weight(1f),
                                    enabled = !loading,
                                    placeholder = { Text("Ask about page $page…", fontSize = 14.sp) },
                                    maxLines = 3,
                                    shape = RoundedCornerShape(16.dp)
                                )
                                // The field is cleared and loading is set before the request
                                // starts. This disables the field and this button, so a second tap
                                // cannot send the question again. On failure the question is put
                                // back.
                                IconButton(
                                    onClick = {
                                        val nextQuestion = question.trim()
                                        question = ""
                                        loading = true
                                        error = ""
                                        scope.launch {
                                            try {
                                                val reply = StudyApi.call(
                                                    "assistant",
                                                    JSONObject()
                                                        .put("materialId", material.id)
                                                        .put("page", page)
                                                        .put("question", nextQuestion)
                                                        .put("conversationId", conversationId)
                                                )
                                                // org.json drops a key put with a null value, so the
                                                // first request carries no conversationId. A missing
                                                // or blank id in the reply keeps the current one
                                                // instead of clearing it.
                                                conversationId = reply.optString("conversationId").ifBlank { null } ?: conversationId
                                                // A question is added to the thread only after an
                                                // answer arrives. Assigning a new list is what
                                                // triggers recomposition.
                                                thread = thread + (nextQuestion to reply.optString("answer"))
                                            } catch (cause: Exception) {
                                                if (cause is CancellationException) {
                                                    throw cause
                                                }
                                                // Shows the server's message when there is one,
                                                // otherwise a generic one.
                                                error = cause.message ?: "Boss AI is unavailable. Please try again."
                                                question = nextQuestion
                                            } finally {
                                                // Also runs on cancellation, so the input is never
                                                // left disabled.
                                                loading = false
                                            }
                                        }
                                    },
                                    enabled = !loading && question.isNotBlank()
                                ) {
                                    Icon(Icons.Outlined.Send, contentDescription = "Send question")
                                }
                            }
                        }
                    }
                    Icon(
                        Icons.Outlined.OpenInFull,
                        contentDescription = "Drag to resize AI window",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(22.dp)
                            .pointerInput(mw, mh) {
                                // The gesture restarts when the available size changes, so the
                                // clamp below uses the current mw and mh.
                                detectDragGestures { change, dragAmount ->
                                    change.consume()
                                    // The panel size is in dp, so the px drag is converted. For
                                    // example, a 40px drag at density 2.0 adds 20dp.
                                    val dx = with(density) { dragAmount.x.toDp().value }
                                    val dy = with(density) { dragAmount.y.toDp().value }
                                    // Same bounds as maxW and maxH, recomputed here from the keyed
                                    // mw and mh.
                                    panelWidth = (panelWidth + dx).coerceIn(1f, max(1f, mw - 16f))
                                    panelHeight = (panelHeight + dy).coerceIn(1f, max(1f, mh - 16f))
                                }
                            },
                        tint = muted
                    )
                }
            }
        }
    }
}
