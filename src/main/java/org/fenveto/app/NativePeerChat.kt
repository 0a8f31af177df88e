/*
 * Shows one peer conversation, a direct chat or a group chat, as a message list with a composer
 * below it. PeerConversation keeps the per-conversation state. A keyed LaunchedEffect runs
 * PeerConversationLoader, which fills that state. PeerConversationItem draws each row, and
 * sendMessage receives the composed request with the state it updates. While a shared material is
 * open, the reader replaces the whole screen. The sheets for battles and attachments are drawn
 * over the screen while their state is set. The fixed icon and text lambdas are top-level values,
 * so every recomposition passes the same instance.
 */
package org.fenveto.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Reply
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dradalin.api.Clerk
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Held at top level so the button gets the same lambda instance on every recomposition instead of
 * a fresh one.
 */
private val openStudyBattleContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Bolt, contentDescription = null)
    Text("Open study battle")
}

/**
 * Shown only after the first load has finished with no messages (see the list below), so it does
 * not flash while loading.
 */
private val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Outlined.Forum, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text("Start the conversation", fontFamily = WebsiteDisplay, fontSize = 25.sp)
        Text("Ask a question, share notes, or start a battle.", color = muted, fontSize = 13.sp)
    }
}

private val battlesButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Bolt, contentDescription = null)
    Text("Battles")
}

/**
 * With the list's 8.dp spacing, this leading item leaves a gap above the first message; the 2.dp
 * item does the same below the last.
 */
private val spacerOneDp: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(1.dp)) }

private val spacerTwoDp: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(2.dp)) }

internal val replyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Reply, contentDescription = null, modifier = Modifier.size(15.dp))
    Text("Reply", fontSize = 11.sp)
}

private val latestMessageIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.ArrowDownward, contentDescription = "Latest message")
}

private val cancelReplyIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, contentDescription = "Cancel reply")
}

private val removeAttachmentIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, contentDescription = "Remove attachment")
}

private val acceptButtonContent: @Composable RowScope.() -> Unit = {
    Text("Accept")
}

private val attachIcon: @Composable () -> Unit = { Icon(Icons.Outlined.AddCircleOutline, contentDescription = "Attach file or library material") }

private val messagePlaceholder: @Composable () -> Unit = { Text("Message…") }

private val sendMessageIcon: @Composable () -> Unit = { Icon(Icons.Outlined.ArrowUpward, contentDescription = "Send message") }

/** The text a message shows: the envelope's text for replies and attachments, else the content. */
private fun messageText(message: JSONObject): String {
    // A missing "content" gives an empty string, which fails to parse and comes back unchanged.
    val content = message.optString("content")
    // Plain text fails to parse and is returned as is: "hi" gives "hi". An envelope such as
    // {"text":"ok","fenvetoReply":{…}} gives "ok". An envelope without "text" gives "".
    return runCatching { JSONObject(content).optString("text") }.getOrDefault(content)
}

/**
 * One conversation: a direct chat ([group] false, [id] the conversation) or a study group's chat
 * ([id] the group). Messages are polled; swiping a message right (or its Reply button) picks it as
 * the reply; a new direct request from the other student is accepted here.
 */
@Composable
fun PeerConversation(id: String, title: String, group: Boolean, onBack: () -> Unit) {
    // Tied to this composition, so a launched send or accept is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    val state = rememberLazyListState()
    // Passed to both the loader and each row.
    val account = Clerk.userFlow.collectAsState()
    val lifecycleState = LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    // Messages are marked read only while the conversation is on screen.
    val visible = remember { derivedStateOf { lifecycleState.value.isAtLeast(Lifecycle.State.RESUMED) } }
    // Keyed on id, so opening another conversation starts again from empty state rather than
    // showing the previous chat's messages.
    val loaded = remember(id) { mutableStateOf(false) }
    val messages = remember(id) { mutableStateOf(emptyList<JSONObject>()) }
    // Only the value "incoming" is read here, and it shows the accept row. The loader, the send
    // and the accept all receive this state.
    val requestState = remember(id) { mutableStateOf("") }
    // Saveable, so an unsent draft survives configuration changes; it is still keyed per
    // conversation.
    val draft = rememberSaveable(id) { mutableStateOf("") }
    val attachment = remember(id) { mutableStateOf<JSONObject?>(null) }
    val replyTo = remember(id) { mutableStateOf<JSONObject?>(null) }
    // Only a counter; each increment changes the effect key and restarts the loader.
    val refresh = remember(id) { mutableIntStateOf(0) }
    val error = remember(id) { mutableStateOf("") }
    // Set before a send or accept is launched and handed to that call; while true, the attach,
    // accept and send controls are disabled.
    val busy = remember(id) { mutableStateOf(false) }
    // The battle sheet (NativeBattleSheet) while open: the battle a [STUDY_BATTLE:uuid] marker opens,
    // or "" for the conversation's battle list (the Battles button); null while closed.
    val battle = remember(id) { mutableStateOf<String?>(null) }
    // Non-null while a shared material is open; that replaces the whole screen with the reader.
    val material = remember(id) { mutableStateOf<Material?>(null) }
    val attaching = remember(id) { mutableStateOf(false) }
    // A refresh (send, accept, the refresh button) restarts the polling at once.
    LaunchedEffect(id, refresh.intValue, LocalReconnects.current, block = PeerConversationLoader(
        if (group) "group-messages&group=" else "direct-messages&conversation=", id, state, group,
        loaded, messages, requestState, visible, account, error))
    // A shared material opens as the library opens one: the reader with the material's actions
    // (NativeMaterialActions); Back returns to the conversation.
    material.value?.let { shared ->
        BackHandler { material.value = null }
        // The early return skips everything below, but the loader effect above has already been
        // declared, so it keeps running while the reader is open.
        Reader(shared, back = { material.value = null }); return
    }
    // The sheet gets "" for the battle list or a battle's id, and it closes by clearing the state.
    battle.value?.let { selected -> NativeBattleSheet(id, selected) { battle.value = null } }
    // The callbacks close the sheet, store the chosen source as the pending attachment, and report
    // a failure in the error line.
    if (attaching.value) NativeSourceSheet({ attaching.value = false }, { attachment.value = it }, { error.value = it }, target = id)
    Scaffold(topBar = { TopAppBar(title = { Text(title, maxLines = 1) },
        navigationIcon = { IconButton(onBack, content = backIcon) },
        actions = {
            TextButton({ battle.value = "" }, content = battlesButtonContent)
            IconButton({ refresh.intValue++ }, content = ComposableSingletonsNativePeersScreen.refreshMessagesIcon)
        }) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).imePadding()) {
            // Shown until the loader marks the first load done.
            if (!loaded.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Blank errors take no space.
            error.value.takeIf(String::isNotBlank)?.let {
                Text(it, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.error) }
            // The other student opened this chat: their messages wait for an accept.
            if (!group && requestState.value == "incoming") Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("$title wants to chat with you.", Modifier.weight(1f), color = muted, fontSize = 13.sp)
                // busy is set before launching, so the button is disabled from the next
                // recomposition and a second tap cannot start another accept.
                Button({ busy.value = true; scope.launch { directAccept(id, requestState, refresh, error, busy) } },
                    enabled = !busy.value, content = acceptButtonContent)
            }
            // The weight lets the list take whatever height the banners and composer leave.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(Modifier.fillMaxSize(), state = state, contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    item(content = spacerOneDp)
                    if (loaded.value && messages.value.isEmpty()) item(content = emptyStateItem)
                    // Captured once so the key lambda and the rows read the same list.
                    val rows = messages.value
                    // Keying by the message id keeps each row's state with its message when the
                    // list changes; Compose requires these keys to be unique.
                    items(rows.size, key = { rows[it].optString("id") }) {
                        // PeerConversationItem returns a function, which is called here with this
                        // item scope and the row index.
                        PeerConversationItem(rows, group, replyTo, account, scope, battle, material, error)(this, it)
                    }
                    item(content = spacerTwoDp)
                }
                // Shown only while the list can still scroll toward the end, that is, when the
                // newest messages are off screen.
                if (state.canScrollForward) SmallFloatingActionButton({ scope.launch { state.scrollToConversationEnd() } },
                    Modifier.align(Alignment.BottomEnd).padding(12.dp), content = latestMessageIcon)
            }
            replyTo.value?.let { reply ->
                Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Goes through messageText, so a message that is itself a reply shows its text
                    // rather than its JSON envelope.
                    Text("Replying to: ${messageText(reply)}", Modifier.weight(1f), maxLines = 1,
                        overflow = TextOverflow.Ellipsis, color = muted, fontSize = 13.sp)
                    IconButton({ replyTo.value = null }, content = cancelReplyIcon)
                }
            }
            attachment.value?.let { media ->
                Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to "title" when "name" is missing, then to "Attachment" when both
                    // are blank.
                    Text(media.optString("name", media.optString("title")).ifBlank { "Attachment" }, Modifier.weight(1f), maxLines = 1,
                        overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
                    IconButton({ attachment.value = null }, content = removeAttachmentIcon)
                }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton({ attaching.value = true }, enabled = !busy.value, content = attachIcon)
                // Input is cut at 6000 characters, so a longer paste keeps only its first 6000.
                OutlinedTextField(draft.value, { draft.value = it.take(6000) }, Modifier.weight(1f),
                    placeholder = messagePlaceholder, maxLines = 4, shape = RoundedCornerShape(18.dp))
                IconButton({
                    val reply = replyTo.value; val text = draft.value.trim()
                    // At most one of these is non-null. {"library":true,"id":"m1"} sets shared and
                    // leaves media null. Any other attachment goes into the envelope as media.
                    val shared = attachment.value?.takeIf { it.optBoolean("library") }; val media = attachment.value.takeIf { shared == null }
                    // Replies and attachments travel in a JSON envelope that the bubbles read back; a
                    // library material goes as the message's materialId.
                    val content = if (reply == null && media == null) text else JSONObject().put("text", text).apply {
                        // The quoted text is unwrapped from its own envelope and capped at 200
                        // characters.
                        reply?.let { put("fenvetoReply", JSONObject().put("id", it.optString("id")).put("text", messageText(it).take(200))) }
                        media?.let { put("fenvetoAttachment", it) }
                    }.toString()
                    // The old error is cleared first, so only this send's outcome is shown.
                    busy.value = true; error.value = ""
                    // The action and the id key follow the chat type. With no library material,
                    // put of a null materialId leaves that key out (org.json removes the mapping).
                    scope.launch { sendMessage(JSONObject().put("action", if (group) "group-message" else "direct-message")
                        .put(if (group) "groupId" else "conversationId", id).put("content", content).put("materialId", shared?.optString("id")),
                        state, group, messages, requestState, draft, attachment, replyTo, refresh, error, busy) }
                }, enabled = !busy.value && (draft.value.isNotBlank() || attachment.value != null), content = sendMessageIcon)
            }
        }
    }
}
