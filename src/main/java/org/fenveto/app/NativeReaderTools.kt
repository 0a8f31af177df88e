/*
 * Adds a floating Boss AI chat window on top of a material reader, with a launcher button that
 * opens it. NativeReaderTools keeps all window state at its top in remembered state: whether it is
 * open or minimized, its position and size, the question, thread, messages, loading, error and
 * membership. Closing or minimizing the window therefore keeps the conversation and placement for
 * as long as the composable stays in composition. A membership check decides whether the window
 * shows the chat or a notice, and the chat sends each question through sendDocumentChat in a
 * coroutine, handing over the state holders that call updates. The window is dragged by its header
 * and resized from its corner, and its size and offset are passed to the clamp helpers again
 * whenever the bounds change.
 */
package org.fenveto.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.graphics.Color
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

/**
 * A RowScope content slot, so it fits the content lambda of a Row-based button. The icon has no
 * description because the text beside it already names the action.
 */
internal val readWithBossAi: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.AutoAwesome, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Read with Boss AI")
}

/**
 * Passed as IconButton content. The description is what accessibility services read, since the
 * icon has no visible label.
 */
internal val minimizeIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Remove, contentDescription = "Minimize AI window") }

internal val closeIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, contentDescription = "Close AI window") }

internal val seePlansText: @Composable RowScope.() -> Unit = { Text("See SyllaPlus plans") }

/**
 * The LazyItemScope receiver means it can be passed straight to a LazyColumn item call.
 */
internal val aboutPassageText: @Composable LazyItemScope.() -> Unit = { Text("Ask about a passage, a worked example or a diagram. Move this window to keep your place.", color = muted, fontSize = 14.sp) }

/**
 * The bar is indeterminate because LinearProgressIndicator is given no progress value. The bar and
 * its caption share one item.
 */
internal val readingProgress: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(Modifier.fillMaxWidth())
    Text("Reading your material…", fontSize = 12.sp)
}

internal val sendIcon: @Composable () -> Unit = { Icon(Icons.Outlined.ArrowUpward, contentDescription = "Send document question") }

@Composable
fun NativeReaderTools(material: Material, page: Int = 1, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val context = LocalContext.current
    var showAssistant by remember { mutableStateOf(false) }
    var minimized by remember { mutableStateOf(false) }
    // These are kept as state objects and read through delegates, because the clamp helpers and
    // gesture handlers below take the holders themselves and write to them from effects and
    // gestures. Offsets are in px and start 12 px from the top-left.
    val offsetXState = remember { mutableFloatStateOf(12f) }
    var offsetX by offsetXState
    val offsetYState = remember { mutableFloatStateOf(12f) }
    var offsetY by offsetYState
    // Panel size is in dp and starts at 320 by 440. It is read-only here and changes only through
    // panelWidthState and panelHeightState.
    val panelWidthState = remember { mutableFloatStateOf(320f) }
    val panelWidth by panelWidthState
    val panelHeightState = remember { mutableFloatStateOf(440f) }
    val panelHeight by panelHeightState
    // The holder itself goes to sendDocumentChat along with threadState, messagesState, errorState
    // and loadingState, so the chat call can update the UI after the click handler has returned.
    val questionState = remember { mutableStateOf("") }
    var question by questionState
    // The document chat's thread id and its messages, as (role, content) pairs.
    val threadState = remember { mutableStateOf<String?>(null) }
    val messagesState = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val messages by messagesState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Null until the membership check has answered.
    var paid by remember { mutableStateOf<Boolean?>(null) }

    // Reruns, cancelling the previous run, whenever the material or the LocalReconnects value
    // changes. Any failure other than cancellation is dropped and leaves paid unchanged, so a
    // failed first check keeps the checking notice until a key changes. Cancellation is rethrown
    // so the coroutine ends when its keys change or the composable leaves.
    LaunchedEffect(material.id, LocalReconnects.current) {
        try {
            paid = StudyApi.call("membership").optBoolean("paid")
        } catch (e: Exception) {
            if (e is CancellationException) {
                throw e
            }
        }
    }

    // maxWidth and maxHeight are dp values. Keeping a 16 dp margin and a floor of 1 gives the
    // panel's largest size: a 360 dp wide box allows at most 344 dp, and a box under 17 dp still
    // allows 1.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val mw = maxWidth.value
        val mh = maxHeight.value
        val maxW = max(1f, mw - 16f)
        val maxH = max(1f, mh - 16f)
        // Reruns on every change of available size, such as a rotation, and passes the new limits
        // to clampWidthAndHeight.
        LaunchedEffect(mw, mh) {
            clampWidthAndHeight(maxW, maxH, panelWidthState, panelHeightState)
        }
        // Largest offsets, in px, that keep the panel on screen.
        val pxW = with(density) { (mw - panelWidth - 8f).dp.toPx() }.coerceAtLeast(0f)
        val pxH = with(density) { (mh - panelHeight - 8f).dp.toPx() }.coerceAtLeast(0f)
        // pxW and pxH also change when the panel is resized, so this reruns then too. Example: a
        // 360 dp width and a 320 dp panel leave 32 dp, which is 64 px at density 2. A panel wider
        // than the box gives 0 rather than a negative bound.
        LaunchedEffect(pxW, pxH) {
            clampOffset(pxW, pxH, offsetXState, offsetYState)
        }

        // This condition is the exact negation of the panel's, so the button shows whenever the
        // panel does not. Tapping it both opens and un-minimizes the window.
        if (!showAssistant || minimized) {
            FilledTonalButton(
                onClick = { showAssistant = true; minimized = false },
                modifier = Modifier.align(Alignment.BottomEnd).padding(14.dp)
            ) {
                OfficialMark(size = 26.dp)
                Text("Boss AI", modifier = Modifier.padding(start = 6.dp))
            }
        }

        if (showAssistant && !minimized) {
            // The lambda form of offset reads offsetX and offsetY during placement, so drag
            // updates move the panel without recomposing its content. Width and height take the dp
            // floats directly.
            Surface(
                modifier = Modifier
                    .offset { IntOffset(offsetX.roundToInt(), offsetY.roundToInt()) }
                    .width(panelWidth.dp)
                    .height(panelHeight.dp),
                shape = RoundedCornerShape(22.dp),
                tonalElevation = 2.dp,
                shadowElevation = 12.dp
            ) {
                // The Box lets the resize handle be drawn over the bottom-end corner of the
                // column.
                Box {
                    Column(Modifier.fillMaxSize()) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(sage)
                                // pointerInput is keyed on the bounds, so the drag restarts with the
                                // current pxW and pxH instead of keeping the values captured when it
                                // started. Drag amounts are in px, like offsetX, offsetY and the
                                // IntOffset given to offset.
                                .pointerInput(pxW, pxH, DragOffsetHandler(pxW, pxH, offsetXState, offsetYState))
                                .padding(start = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            OfficialMark(size = 24.dp)
                            Text("Boss AI", modifier = Modifier.weight(1f).padding(start = 8.dp), fontSize = 14.sp)
                            // Minimizing keeps showAssistant true, and closing leaves minimized
                            // unchanged. Either way the state above survives, so reopening shows
                            // the same messages, position and size.
                            IconButton(onClick = { minimized = true }, content = minimizeIcon)
                            IconButton(onClick = { showAssistant = false }, content = closeIcon)
                        }
                        // Covers both a pending check (null) and a free account (false). Only a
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
                            // weight(1f) gives the list all the height left after the header, the
                            // error line and the input row, which keeps the input at the bottom.
                            LazyColumn(
                                modifier = Modifier.weight(1f),
                                contentPadding = PaddingValues(16.dp),
                                verticalArrangement = Arrangement.spacedBy(18.dp)
                            ) {
                                if (messages.isEmpty()) {
                                    item { Text("Ask about this page.", color = muted, fontSize = 14.sp) }
                                }
                                // A question shows muted above its answer.
                                items(messages) { (role, content) ->
                                    Text(content, color = if (role == "user") muted else Color.Unspecified, fontSize = 14.sp)
                                }
                                // The progress item goes at the end of the list, below the last
                                // message.
                                if (loading) {
                                    item {
                                        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                                            OfficialMark(28.dp)
                                            Text("Looking through the viewer's page, selection, and cite map…", color = muted, fontSize = 14.sp)
                                        }
                                    }
                                }
                            }
                            // A blank error is treated as no error. The error line sits between
                            // the list and the input.
                            if (!error.isNullOrBlank()) {
                                Text(error.orEmpty(), modifier = Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                            }
                            Row(
                                modifier = Modifier.padding(12.dp),
                                verticalAlignment = Alignment.Bottom,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // take(6_000) cuts any edit, including a paste, to its first 6000
                                // characters. The field is disabled while a request is running.
                                OutlinedTextField(
                                    value = question,
                                    onValueChange = { question = it.take(6_000) },
                                    modifier = Modifier.weight(1f),
                                    enabled = !loading,
                                    placeholder = { Text("Ask about page $page…", fontSize = 14.sp) },
                                    maxLines = 3,
                                    shape = RoundedCornerShape(16.dp)
                                )
                                // The click clears the field, sets loading and clears the error
                                // before launching, so the UI changes at once. The button is
                                // disabled while loading and for blank input, so the trimmed
                                // question is never empty and a second send cannot start. Nothing
                                // in this function sets loading back to false; only
                                // sendDocumentChat, which holds loadingState, can. The coroutine
                                // belongs to rememberCoroutineScope and is cancelled if the
                                // composable leaves.
                                IconButton(
                                    onClick = {
                                        val nextQuestion = question.trim()
                                        question = ""
                                        loading = true
                                        error = null
                                        scope.launch {
                                            // Asks about the current page ("Page N: " unless the
                                            // question names one) and keeps the thread.
                                            sendDocumentChat(nextQuestion, page, material, threadState, messagesState, errorState, questionState, loadingState)
                                        }
                                    },
                                    enabled = !loading && question.isNotBlank(),
                                    content = sendIcon,
                                )
                            }
                        }
                    }
                    // Drawn over the panel's corner. Its gesture is keyed on mw and mh only, and
                    // it reads and writes the size through the state holders, so panel size
                    // changes do not restart it.
                    Icon(
                        Icons.Outlined.OpenInFull,
                        contentDescription = "Drag to resize AI window",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(22.dp)
                            // The gesture restarts when the available size changes, so its clamp
                            // uses the current mw and mh.
                            .pointerInput(mw, mh, ResizeDragHandler(density, mw, mh, panelWidthState, panelHeightState)),
                        tint = muted
                    )
                }
            }
        }
    }
}
