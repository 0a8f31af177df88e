/*
 * Runs the direct-messaging home: the student's conversation list, a debounced @username search,
 * QR codes for sharing and scanning a peer handle, and the way into course groups. The state
 * holders sit at the top of NativePeersScreen. Two LaunchedEffects fill peers and conversations
 * from StudyApi, and the UI below reads that state and writes the user's choices back into it.
 * Setting active or groups swaps the whole screen for PeerConversation or StudyGroupsScreen
 * through early returns. onChatOpen hears each open and close, and hears false once more when the
 * screen leaves composition.
 */
package org.fenveto.app

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder

@Composable
fun NativePeersScreen(back: () -> Unit, onChatOpen: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    // groups and query use rememberSaveable, so they survive activity recreation; the lists and
    // the open conversation use plain remember and are fetched or chosen again.
    var groups by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    var peers by remember { mutableStateOf(emptyList<JSONObject>()) }
    var conversations by remember { mutableStateOf(emptyList<JSONObject>()) }
    // The MutableState object is kept beside the delegated var so it can be handed to openPeerChat
    // and NativePeerCardItem, which write to it from outside this function.
    val activeState = remember { mutableStateOf<JSONObject?>(null) }; var active by activeState
    val listState = rememberLazyListState(); val lifecycle = LocalLifecycleOwner.current.lifecycle
    val updates by PeerUpdates.revision.collectAsState()
    val errorState = remember { mutableStateOf("") }; var error by errorState
    val openingState = remember { mutableStateOf(false) }; var opening by openingState
    var loading by remember { mutableStateOf(false) }
    // Bumped by the Refresh action; it is only read as a key that restarts the loading effect.
    var refresh by remember { mutableIntStateOf(0) }
    // Non-blank only while the QR dialog is showing; setting it back to empty dismisses the
    // dialog.
    var myHandle by remember { mutableStateOf("") }
    // Reads the JSON objects stored under the key, or an empty list when it is absent.
    fun array(json: JSONObject, key: String): List<JSONObject> {
        val values = json.optJSONArray(key) ?: return emptyList()
        // getJSONObject throws if an element is not an object; the calls below run inside try, so
        // that surfaces as a load error.
        return (0 until values.length()).map { values.getJSONObject(it) }
    }
    val qrScanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        val value = result.contents ?: return@rememberLauncherForActivityResult
        // Accepts only the whole trimmed text "fenveto:peer:@" plus 1 to 40 letters, digits,
        // "_", "." or "-", in any letter case. It must stay in step with the text encoded for "My
        // SyllaID" below.
        val handle = Regex("^fenveto:peer:@([A-Za-z0-9_.-]{1,40})$", RegexOption.IGNORE_CASE)
            .matchEntire(value.trim())?.groupValues?.get(1)
        when {
            handle == null -> error = "This is not a Fenveto peer QR code."
            else -> scope.launch {
                // The scanned handle is wrapped as a minimal peer object holding only username,
                // and passed with the state holders openPeerChat writes to.
                openPeerChat(openingState, JSONObject().put("username", handle), activeState, errorState)
            }
        }
    }
    myHandle.takeIf { it.isNotBlank() }?.let { handle ->
        val qr = remember(handle) {
            // Encodes the same prefix the scanner above checks for.
            val matrix = QRCodeWriter().encode(
                "fenveto:peer:@$handle", BarcodeFormat.QR_CODE, 320, 320)
            // Pixels are row-major: index 321 gives column 321 % 320 = 1 and row 321 / 320 = 1,
            // matching the 320-wide stride createBitmap reads.
            val pixels = IntArray(320 * 320) { index ->
                if (matrix[index % 320, index / 320]) AndroidColor.BLACK else AndroidColor.WHITE
            }
            Bitmap.createBitmap(pixels, 320, 320, Bitmap.Config.ARGB_8888).asImageBitmap()
        }
        AlertDialog({ myHandle = "" }, confirmButton = { TextButton({ myHandle = "" }) { Text("OK") } },
            title = { Text("Your SyllaID · @$handle") }, text = {
                Image(qr, "Fenveto peer QR code for @$handle", Modifier.fillMaxWidth().aspectRatio(1f))
            })
    }
    // Keyed on the conversation id, so the parent hears each open and close once rather than on
    // every recomposition.
    LaunchedEffect(active?.optString("id")) { onChatOpen(active != null) }
    // Tells the parent the chat is closed when this screen leaves composition, even if a
    // conversation was still open.
    DisposableEffect(Unit) { onDispose { onChatOpen(false) } }
    // Any key change cancels the running coroutine and starts a new one, so edits, Refresh,
    // closing a chat and a new LocalReconnects value all reload.
    LaunchedEffect(query, refresh, active?.optString("id"), groups, LocalReconnects.current) {
        // Nothing is fetched while the groups screen or a conversation covers the list.
        if (groups || active != null) return@LaunchedEffect
        loading = true; error = ""
        try {
            if (query.trim().isNotEmpty()) {
                // Debounce: each keystroke changes query, which cancels this delay, so only text
                // left unchanged for 350 ms is sent.
                delay(350)
                // The text is URL-encoded so spaces or "&" cannot break the request string; "a b"
                // becomes "a+b".
                peers = array(StudyApi.call("peers&q=${URLEncoder.encode(query.trim(), "UTF-8")}"), "peers")
            } else conversations = array(StudyApi.call("direct-conversations"), "conversations")
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { error = e.message ?: "This conversation could not be loaded." }
        finally { loading = false }
    }
    // Refetches conversations whenever PeerUpdates.revision changes, but only on the plain list
    // view with a blank query.
    LaunchedEffect(active?.optString("id"), groups, query, updates, lifecycle) {
        if (active != null || groups || query.isNotBlank()) return@LaunchedEffect
        // The block runs each time the lifecycle reaches STARTED and is cancelled on stop, so
        // returning to the app reloads the list.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try { conversations = array(StudyApi.call("direct-conversations"), "conversations") }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { error = e.message ?: "This conversation could not be loaded." }
        }
    }
    // Enabled only when there is something to close, so otherwise system back goes to the caller;
    // an open conversation closes before the groups screen.
    BackHandler(active != null || groups) {
        if (active != null) active = null else groups = false
    }
    // The return skips the rest of this screen; the groups screen gets its own callback that
    // clears groups.
    if (groups) { StudyGroupsScreen({ groups = false }, onChatOpen); return }
    // A peer {"username":"ana"} gives "@ana"; a blank username falls back to full_name, or to
    // "Student" when that key is absent.
    val title = active?.optJSONObject("peer")?.let { peer ->
        peer.optString("username").takeIf(String::isNotBlank)?.let { "@$it" }
            ?: peer.optString("full_name", "Student") }
    active?.let { conversation -> PeerConversation(
        conversation.getString("id"), title ?: "Student", false, { active = null }); return }
    Scaffold(topBar = { TopAppBar(title = { Text(title ?: "Your people", maxLines = 1) }, navigationIcon = {
        IconButton({ if (active == null) back() else active = null }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
        actions = { IconButton({ refresh++ }) { Icon(Icons.Filled.Refresh, "Refresh") } }) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).imePadding()) {
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth()); error.takeIf(String::isNotBlank)?.let {
                Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
            when (active) { null -> LazyColumn(Modifier.weight(1f), state = listState,
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Fetches the signed-in student's username; if the student object or
                        // username is missing, myHandle stays empty and no dialog appears.
                        OutlinedButton({ scope.launch {
                            error = ""
                            try {
                                myHandle = StudyApi.call("me").optJSONObject("student")
                                    ?.optString("username").orEmpty()
                            }
                            catch (e: CancellationException) { throw e }
                            catch (e: Exception) { error = e.message ?: "Your SyllaID could not be loaded." }
                        } }, enabled = !opening) { Text("My SyllaID") }
                        // Restricted to QR codes; the result arrives in the qrScanner callback
                        // above.
                        OutlinedButton({ qrScanner.launch(ScanOptions().setDesiredBarcodeFormats("QR_CODE")
                            .setPrompt("Scan a Fenveto peer QR code").setBeepEnabled(false)) },
                            enabled = !opening) { Text("Scan SyllaID") }
                    }
                    Text("A good question starts a conversation.", fontSize = 27.sp, fontFamily = WebsiteDisplay)
                    Text("Search a student's @username to start a chat, or find a course group below.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                    // Input is capped at 100 characters, and each accepted edit restarts the
                    // search effect.
                    OutlinedTextField(query, { query = it.take(100) }, Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp), singleLine = true,
                        leadingIcon = { Icon(Icons.Filled.PersonSearch, "Search") },
                        placeholder = { Text("Search by @username") })
                    OutlinedButton({ groups = true }, Modifier.fillMaxWidth()) {
                        Text("Your course groups") }
                } }
                // A blank query shows conversations and anything else shows search results,
                // matching the trim check in the loading effect.
                if (query.isBlank()) {
                    // The empty message waits until loading ends, so it does not appear during a
                    // fetch.
                    if (!loading && conversations.isEmpty()) item {
                        Box(Modifier.fillMaxWidth().padding(top = 72.dp), contentAlignment = Alignment.Center) {
                            Text("No chats yet. Find a course group or another student above.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant) } }
                    items(conversations) { item ->
                        val peer = item.optJSONObject("peer") ?: return@items
                        // Tapping stores the whole conversation in active, which swaps in
                        // PeerConversation on the next composition.
                        Card({ active = item }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) { Column(
                            Modifier.padding(14.dp)) { Text(peer.optString("full_name", "Student"),
                            fontWeight = FontWeight.SemiBold); Text(item.optString("last_message")) } }
                    }
                } else {
                    if (!loading && peers.isEmpty()) item { Text(
                        "No usernames matched. Add yours in Profile to become discoverable.",
                        Modifier.padding(top = 24.dp)) }
                    // NativePeerCardItem returns a function of the item scope and index, which is
                    // called here; it receives the full list and the state holders rather than a
                    // single peer.
                    items(peers.size) { NativePeerCardItem(peers, scope, openingState, activeState, errorState)(this, it) }
                } } else -> {} } } }
}
