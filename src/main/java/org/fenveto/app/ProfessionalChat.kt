/*
 * Renders the chat screen: a top bar with a navigation menu, history and new-chat buttons, an
 * optional attached-source chip, either starter prompts or the message list, a study-mode panel,
 * and a composer with attach, voice and send. Screen state lives in remembered Compose state, and
 * several `MutableState` holders are passed into `send`, `newChat`, `openThread`, `loadHistories`,
 * `generateStudyItems` and `ChatItemContent`, which write results back. When `userId` changes,
 * effects load the study-item limit and reopen the thread stored under `"active-chat:$userId"`.
 * Scrolling follows new messages until the user drags away from the end, and resumes once the end
 * is reached again.
 */
package org.fenveto.app

import android.content.Context
import android.net.Uri
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * A null `userId` means signed out; history, attach and study generation then call `signIn`
 * instead of acting. `navigate` gets the index of the chosen menu label, from 0 to 4.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfessionalChat(
    userId: String?,
    chat: ChatState,
    scope: CoroutineScope,
    signIn: () -> Unit,
    navigate: (Int) -> Unit
) {
    val context = LocalContext.current
    // The same preferences store is passed to `send`, `newChat` and `openThread`, and the restore
    // effect below reads the `"active-chat:$userId"` key from it.
    val prefs = remember { context.getSharedPreferences("fenveto-native", Context.MODE_PRIVATE) }
    val clipboard = LocalClipboardManager.current
    val list = rememberLazyListState()
    var menu by remember { mutableStateOf(false) }
    // The state objects are handed to the chat functions (ProfessionalChatActions.kt, LoadHistories.kt,
    // GenerateStudyItems.kt); the screen reads them through the delegates.
    val showHistoryState = remember { mutableStateOf(false) }
    var showHistory by showHistoryState
    val historyState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val history by historyState
    val loadingHistoryState = remember { mutableStateOf(false) }
    var loadingHistory by loadingHistoryState
    val loadingChatState = remember { mutableStateOf(false) }
    val loadingChat by loadingChatState
    val studyModeState = remember { mutableStateOf<String?>(null) }
    var studyMode by studyModeState
    // Starts at the free limit of 5; the membership effect raises it to 50 for a paid account, and
    // the value is passed to the study panel.
    var maxStudyItems by remember { mutableIntStateOf(5) }
    var showSourcePicker by remember { mutableStateOf(false) }
    // Holds the study mode that was open when the user went to pick a source, so closing the
    // source sheet can reopen that panel. For example, picking a source from the "objective" panel
    // sets this to "objective", and dismissing the sheet restores it.
    var pendingStudyMode by remember { mutableStateOf<String?>(null) }
    var transcribing by remember { mutableStateOf(false) }
    // Page and line are strings, and empty means no passage is chosen. They are cleared whenever
    // the source is replaced or removed, because a page number only makes sense for the source it
    // was typed for.
    val focusedPageState = remember { mutableStateOf("") }
    var focusedPage by focusedPageState
    var passagePreview by remember { mutableStateOf("") }
    val focusedLineState = remember { mutableStateOf("") }
    var focusedLine by focusedLineState
    var showPassage by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // These local wrappers bind the screen's state so UI callbacks only pass text or an id. The
    // inner calls take more arguments, so they resolve to the multi-parameter functions and do not
    // recurse.
    fun send(text: String) = send(chat, userId, signIn, scope, focusedPageState, focusedLineState, prefs, text)
    fun newChat() = newChat(chat, focusedPageState, focusedLineState, userId, prefs)
    fun openThread(id: String) = openThread(chat, scope, loadingChatState, focusedPageState, focusedLineState, userId, prefs, showHistoryState, id)
    // Keyed on `userId`, so it reruns after sign-in. When signed out it returns at once and the
    // current limit stays. A failed membership call also leaves the current value in place.
    LaunchedEffect(userId) {
        if (userId == null) return@LaunchedEffect
        try {
            maxStudyItems = if (StudyApi.call("membership").optBoolean("paid")) 50 else 5
        } catch (e: Exception) {
            // Keep the free limit when the membership can't be loaded.
        }
    }
    // Restores the last active thread only when nothing is open yet: no messages and no thread id.
    // This keeps it from replacing a conversation already held in `chat` when the user id changes.
    LaunchedEffect(userId) {
        if (userId != null && chat.messages.isEmpty() && chat.threadId == null) {
            prefs.getString("active-chat:$userId", null)?.let { openThread(it) }
        }
    }
    
    // True when the list cannot scroll further forward, which is also the case for a list too
    // short to scroll. It decides whether the jump-to-end button is shown.
    val atEnd by remember { derivedStateOf { !list.canScrollForward } }
    var followLatest by remember { mutableStateOf(true) }
    val dragging by list.interactionSource.collectIsDraggedAsState()
    // The effect restarts when `dragging` changes, because the collector reads the value of
    // `dragging` captured at launch. Reaching the end turns following back on. Scrolling while a
    // drag is in progress turns it off. A fling after the finger lifts has `dragging` false, so it
    // changes nothing.
    LaunchedEffect(list, dragging) {
        // Stop following new messages while the user drags away from the end.
        snapshotFlow { list.isScrollInProgress to list.canScrollForward }
            .collect { (scrolling, canScrollForward) ->
                if (!canScrollForward) followLatest = true
                else if (scrolling && dragging) followLatest = false
            }
    }
    // Runs when the message count or the sending flag changes. It scrolls if the view is
    // following, or if the newest message is the user's own. That way a question just sent is
    // always brought into view, even after the user has scrolled up.
    LaunchedEffect(chat.messages.size, chat.sending) {
        if (chat.messages.isNotEmpty() && (followLatest || chat.messages.last().first == "user")) {
            list.scrollToConversationEnd()
        }
    }
    
    // Restarts on every change of page, line or source while the dialog is open. The 350 ms delay
    // works as a debounce: typing "1" then "2" quickly cancels the run for page 1 during its
    // delay, so only page 12 is fetched.
    LaunchedEffect(showPassage, focusedPage, focusedLine, chat.source) {
        if (!showPassage || focusedPage.isBlank() || chat.source == null) return@LaunchedEffect
        try {
            passagePreview = "Reading the selected passage\u2026"
            delay(350)
            val q = "passage&id=${asQuery(chat.source!!.getString("id"))}&page=$focusedPage" + if (focusedLine.isNotBlank()) "&line=$focusedLine" else ""
            passagePreview = StudyApi.call(q).optString("text")
        } catch (e: Exception) {
            // A cancelled run is rethrown, so an outdated request never writes its error into the
            // preview. Other failures, including a source with no "id", show their message or a
            // fallback.
            if (e is CancellationException) throw e
            passagePreview = e.message ?: "Passage unavailable"
        }
    }
    // Dismissing the sheet reopens any study panel saved in `pendingStudyMode` and then clears it.
    // Attaching a new source resets page and line.
    if (showSourcePicker) NativeSourceSheet(
        onDismiss = { showSourcePicker = false; pendingStudyMode?.let { studyMode = it; pendingStudyMode = null } },
        onAttached = { chat.source = it; focusedPage = ""; focusedLine = "" },
        onMessage = { chat.error = it }
    )
    // OK keeps the chosen page and line, and tapping outside does the same. Cancel clears both,
    // which removes the passage focus.
    if (showPassage) AlertDialog(
        onDismissRequest = { showPassage = false }, confirmButton = { TextButton(onClick = { showPassage = false }) { Text("OK") } },
        dismissButton = { TextButton(onClick = { focusedPage = ""; focusedLine = ""; showPassage = false }) { Text("Cancel") } },
        title = { Text("Passage") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Use PDF page numbers. Lines follow the document\u2019s extracted reading order.", fontSize = 14.sp, color = muted)
                // Keeps only digits and at most four of them. Pasting "Page 12" gives "12", and
                // "123456" gives "1234".
                OutlinedTextField(value = focusedPage, onValueChange = { focusedPage = it.filter(Char::isDigit).take(4) }, label = { Text("Page") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                OutlinedTextField(value = focusedLine, onValueChange = { focusedLine = it.filter(Char::isDigit).take(4) }, label = { Text("Line") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                if (passagePreview.isNotBlank()) Text(passagePreview, modifier = Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState()), fontSize = 13.sp)
            }
        }
    )
    // The progress bar and the empty message depend on `loadingHistory`. Rows are built only for a
    // signed-in user; `ChatItemContent` returns a row builder that is invoked with the item scope
    // and the row's index.
    if (showHistory) ModalBottomSheet(onDismissRequest = { showHistory = false }, containerColor = MaterialTheme.colorScheme.background) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp)
                .navigationBarsPadding(),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item { Text("Chat history", fontSize = 20.sp) }
            if (loadingHistory) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            if (!loadingHistory && history.isEmpty()) item { Text("No saved chats yet.") }
            if (userId != null) items(history.size) { index ->
                ChatItemContent(history, chat, scope, userId, prefs, loadingChatState, focusedPageState, focusedLineState, showHistoryState)(this, index)
            }
        }
    }
    
    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        // Top Bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Menu order sets the index passed to `navigate`. "Today" is 0 and "Your space" is 4,
            // so this screen's own entry, "Boss AI", is 2.
            Box { IconButton(onClick = { menu = true }) { Icon(Icons.Outlined.Menu, null) }
                DropdownMenu(menu, { menu = false }) { listOf("Today","Library","Boss AI","Peers","Your space").forEachIndexed { index, label -> DropdownMenuItem(text={Text(label)}, onClick={menu=false;navigate(index)}) } }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text("Boss AI", fontFamily = WebsiteDisplay, fontSize = 25.sp)
                Text(if (chat.threadId == null) "Your study partner" else chat.title, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // `loadingHistory` is set before the load coroutine starts. The sheet therefore opens
            // with a progress bar instead of briefly showing "No saved chats yet." Both this
            // button and new chat are disabled while a message is sending.
            IconButton(onClick = {
                if (userId == null) signIn() else {
                    showHistory = true
                    loadingHistory = true
                    scope.launch { loadHistories(chat, historyState, loadingHistoryState) }
                }
            }, enabled = !chat.sending) { Icon(Icons.Outlined.AutoAwesome, "Conversation history") }
            IconButton(onClick = { newChat() }, enabled = !chat.sending) { Icon(Icons.Outlined.Add, "New conversation") }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))
        // Shown only while a source is attached. The article button opens the passage dialog.
        // Close detaches the source and clears page and line together.
        chat.source?.let { source ->
            Surface(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                shape = RoundedCornerShape(16.dp),
                color = sage
            ) {
                Row(
                    modifier = Modifier.padding(start = 14.dp, end = 6.dp, top = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Outlined.Description, null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(8.dp))
                    Text(source.optString("title"), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    IconButton(onClick = { showPassage = true }, modifier = Modifier.size(30.dp)) { Icon(Icons.Outlined.Article, null, modifier = Modifier.size(16.dp)) }
                    IconButton(onClick = { chat.source = null; focusedPage = ""; focusedLine = "" }, modifier = Modifier.size(30.dp)) { Icon(Icons.Outlined.Close, null, modifier = Modifier.size(16.dp)) }
                }
            }
        }
        if (loadingChat) LinearProgressIndicator(Modifier.fillMaxWidth())
        
        // Messages
        if (chat.messages.isEmpty()) {
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                Spacer(Modifier.height(16.dp))
                OfficialMark(66.dp)
                Text("What are we\nstudying today?", fontFamily = WebsiteDisplay, fontSize = 37.sp, lineHeight = 40.sp)
                Text(
                    "Bring a question, a difficult concept, or a topic to revise. We\u2019ll work through it together, one clear step at a time.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    lineHeight = 24.sp
                )
                listOf(
                    "Understand a concept" to "Help me understand a topic. Ask which concept I am studying.",
                    "Practise for an exam" to "Help me prepare for an exam. Ask for my course and topic, then quiz me one question at a time.",
                    "Plan my revision" to "Help me create a realistic revision plan. Ask about my courses, deadlines and available study time."
                ).forEach { (label, prompt) ->
                    OutlinedCard(
                        onClick = { send(prompt) },
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.outlinedCardColors(containerColor = Color.Transparent)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(18.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                label,
                                modifier = Modifier.weight(1f),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Icon(Icons.Outlined.NorthEast, null, modifier = Modifier.size(18.dp))
                        }
                    }
                }
            }
        } else {
            Box(modifier = Modifier.weight(1f)) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = list,
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(28.dp)
                ) {
                    // Rows are keyed by index and message, so each row keeps its own animation and
                    // "Copied" state, and another thread's message at that index gets fresh ones. A
                    // new row starts hidden and animates in once, on its first composition.
                    items(chat.messages.size, key = { "$it:${chat.messages[it].hashCode()}" }) { index ->
                        val (role, content) = chat.messages[index]
                        var visible by remember { mutableStateOf(false) }
                        LaunchedEffect(Unit) { visible = true }
                        // Rows slide in from an eighth of their height below while fading in. A
                        // row 160 px tall, for example, starts 20 px lower.
                        androidx.compose.animation.AnimatedVisibility(visible = visible, enter = fadeIn(tween(180)) + slideInVertically(tween(220)) { it / 8 }) {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalAlignment = if (role == "user") Alignment.End else Alignment.Start
                            ) {
                                // Only assistant rows get the mark and name header. User rows are
                                // aligned to the end, all others to the start.
                                if (role == "assistant") {
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        OfficialMark(24.dp)
                                        Text("Boss AI", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                    }
                                }
                                // The message itself (the user's bubble, or the answer or study set).
                                ChatMessageContent(chat.messages)(this@items, index)
                                // Copy and Share appear under every message that is not the
                                // user's. The `copied` flag is remembered per row, so "Copied"
                                // stays on the row that was tapped.
                                if (role != "user") {
                                    Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                        val copied = remember { mutableStateOf(false) }; TextButton(onClick = { onShowcaseCopy(content, clipboard, copied) }) { Icon(if(copied.value) Icons.Outlined.Check else Icons.Outlined.ContentCopy, null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(7.dp)); Text(if(copied.value) "Copied" else "Copy", fontSize=12.sp) }
                                        // Shares a link to the answer; a failure is shown as the
                                        // chat error.
                                        TextButton(onClick = { scope.launch { shareAnswer(chat, content, context) } }) { Text("Share", fontSize = 12.sp) }
                                    }
                                }
                            }
                        }
                    }
                    // A fixed-key item after the messages. It stays in place while the progress
                    // row is added below it during sending.
                    item(key = "conversation-end") { Spacer(Modifier.height(1.dp)) }
                    if (chat.sending) { item { LinearProgressIndicator() } }
                }
                // Visible whenever the list is not at its end. Tapping it turns following back on
                // before scrolling, so later messages keep the view at the bottom.
                if (!atEnd) FilledTonalIconButton(onClick = { followLatest = true; scope.launch { list.scrollToConversationEnd() } }, modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)) { Icon(Icons.Outlined.KeyboardArrowDown, null) }
            }
        }
        chat.error?.let { Text(it, modifier = Modifier.padding(horizontal=20.dp, vertical=8.dp), fontSize = 13.sp, color = MaterialTheme.colorScheme.error) }
        if (userId == null) TextButton(onClick = signIn, modifier=Modifier.fillMaxWidth()) { Text("Sign in") }
        // The panel appears only while a mode is selected. It gets the limit, whether any user
        // message has non-blank text, the sending flag, the attached source title and the current
        // error.
        studyMode?.let { mode ->
            NativeStudyModePanel(
                mode,
                maxStudyItems,
                chat.messages.any { it.first == "user" && it.second.isNotBlank() },
                chat.sending,
                { studyMode = null },
                chat.source?.optString("title"),
                chat.error,
                { pendingStudyMode = mode; studyMode = null; showSourcePicker = true },
                { topic: String, count: Int, useConversation: Boolean ->
                    // The set is built by study-generate (with the attached source and passage);
                    // the panel closes once it has arrived.
                    if (userId == null) signIn() else {
                        // `sending` is set and the old error cleared before the coroutine
                        // launches. This disables the mode chips, history, new chat and send at
                        // once, so a second request cannot start while the first is pending.
                        chat.sending = true
                        chat.error = null
                        scope.launch { generateStudyItems(mode, topic, count, useConversation, chat, focusedPageState, focusedLineState, userId, prefs, studyModeState) }
                    }
                }
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Each chip maps a label to the mode key the panel and `generateStudyItems` receive.
            // "Theory" gets its icon through the `else` branch. Focus is cleared first so the
            // composer gives up the keyboard before the panel opens.
            listOf("Flashcards" to "flashcards", "MCQ" to "objective", "Theory" to "theory").forEach { (label, mode) ->
                TextButton(onClick = { focusManager.clearFocus(); studyMode = mode }, enabled = !chat.sending) {
                    Icon(
                        when (mode) {
                            "flashcards" -> Icons.Outlined.Style
                            "objective" -> Icons.Outlined.Checklist
                            else -> Icons.Outlined.EditNote
                        },
                        null,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(label, fontSize = 12.sp)
                }
            }
        }
        if (transcribing) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 20.dp))
        // Composer
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .fillMaxWidth()
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(24.dp))
                .background(MaterialTheme.colorScheme.surfaceContainer, RoundedCornerShape(24.dp))
                .padding(12.dp)
        ) {
            // Input is capped at 6000 characters; pasting 7000 keeps the first 6000. Submitting
            // from the composer uses the same `send` as the arrow button.
            BasicComposer(chat.input, { chat.input = it.take(6000) }, { send(chat.input) }, !chat.sending)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.SpaceBetween, verticalAlignment=Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Attaching needs an account. It is disabled while sending or while a voice
                    // note is being transcribed.
                    IconButton(onClick={ if(userId==null) signIn() else { focusManager.clearFocus(); showSourcePicker=true } }, enabled=!chat.sending && !transcribing) { Icon(Icons.Outlined.AttachFile, "Attach file, library material, or photo")}
                    VoiceNoteButton(
                        !chat.sending && !transcribing,
                        { uri: Uri, seconds: Int ->
                            scope.launch {
                                // `transcribing` disables attach, voice and send for the whole
                                // request. The transcript replaces the current input rather than
                                // adding to it. `finally` clears the flag on success, failure or
                                // cancellation alike.
                                transcribing = true
                                try {
                                    chat.input = transcribeVoiceNote(context, uri, seconds)
                                } catch (e: Exception) {
                                    chat.error = e.message
                                } finally {
                                    transcribing = false
                                }
                            }
                        },
                        { chat.error = it }
                    )
                    Text("Ask \u00b7 Learn \u00b7 Practise", color=muted, fontSize=11.sp)
                }
                // Sending needs non-blank input and no request or transcription in progress.
                FilledIconButton(
                    onClick = { send(chat.input) },
                    enabled = chat.input.isNotBlank() && !chat.sending && !transcribing,
                    modifier = Modifier.size(42.dp)
                ) { Icon(Icons.Outlined.ArrowUpward, "Send question") }
            }
        }
        Text("AI can make mistakes. Check important answers.", fontSize=10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom=8.dp))
    }
}
