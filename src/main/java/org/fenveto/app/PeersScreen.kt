/*
 * Loads the signed-in student's first study group and peer list from two JSON endpoints and shows
 * either a list of peer cards or a button to join the group. PeersScreen keeps all screen state in
 * remembered Compose state. fetch runs once when the screen enters composition and again from the
 * top bar's refresh action. The join button sets joining before it launches joinStudyGroup, whose
 * finally block clears it again. StudentLayout supplies the scaffold: a top bar with refresh and
 * sign out, and a bottom bar with the single peers item.
 */
package org.fenveto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

// Peers screen: loading bar, error line, then either the peer list (no study group yet)
// or the study group join action.
@Composable
fun PeersScreen(onLogout: () -> Unit) {
    // Coroutines launched from this scope are cancelled when PeersScreen leaves composition,
    // including a join that is still running.
    val scope = rememberCoroutineScope()
    // Starts at NAV_PEERS (3), so the only bottom bar item is shown as selected. Navigating only
    // stores the index passed back.
    var page by remember { mutableIntStateOf(NAV_PEERS) }
    // Picks the layout: null shows the peer list, and any object shows the join branch.
    var group by remember { mutableStateOf<JSONObject?>(null) }
    var peers by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var joining by remember { mutableStateOf(false) }
    var showSheet by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }

    // Requests groups first, then peers. If the groups request throws, peers is not requested and
    // keeps its previous list. CancellationException is rethrown so cancelling the coroutine is
    // not shown as an error. The finally block clears loading on every outcome.
    suspend fun fetch() {
        loading = true
        error = null
        try {
            val groupsResponse = jsonRequest("/student/groups")
            // Only the first group is kept. For example, {"groups": []} or a missing "groups" key
            // yields null, which shows the peer list.
            group = groupsResponse.optJSONArray("groups")?.optJSONObject(0)
            val peersResponse = jsonRequest("/student/peers")
            // A response with no "peers" array leaves an empty list rather than null.
            peers = peersResponse.optJSONArray("peers")?.mapObjects { it } ?: emptyList()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { error = e.message ?: "Unable to load peers." }
        finally { loading = false }
    }

    // A successful response replaces the fetched group outright, so its "is_member" value decides
    // whether the join button stays visible.
    suspend fun joinStudyGroup() {
        try {
            val response = jsonRequest("/student/groups/join", "POST")
            // The "id" key is the success test. For example, {"detail": "Full"} sets error to
            // "Full" and leaves group unchanged, while {"id": 5, "is_member": true} becomes the
            // group and hides the button.
            if (response.has("id")) group = response else error = response.optString("detail", "Unable to join group.")
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { error = e.message ?: "Unable to join group." }
        // Reset on every outcome so the join button becomes usable again after a failure.
        finally { joining = false }
    }

    // The Unit key runs fetch only when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { fetch() }

    // runCatching discards any exception that escapes fetch, so it does not reach the coroutine
    // that StudentLayout launches on refresh.
    StudentLayout("Peers", page, { page = it }, onLogout, onRefresh = { runCatching { fetch() } }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The progress bar sits above both branches for as long as a fetch is running.
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            error?.let { Text(it, Modifier.padding(20.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            if (group == null) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    item {
                        Button(onClick = { error = null; showSheet = true }, modifier = Modifier.fillMaxWidth()) {
                            Text("Create study group")
                        }
                    }
                    item {
                        Text("Peer session", color = muted, fontWeight = FontWeight.Bold)
                    }
                    item {
                        OutlinedTextField(
                            value = draft,
                            onValueChange = { draft = it.take(100) },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("Ask a peer for study help") },
                            leadingIcon = { Text("Create a study group to start a peer session") },
                            singleLine = true,
                            shape = RoundedCornerShape(18.dp)
                        )
                    }
                    // The empty-state text waits until loading is false, so it does not appear
                    // during the first fetch.
                    if (!loading && peers.isEmpty()) item {
                        Text("No enrolled peers found.", Modifier.padding(vertical = 8.dp), color = muted)
                    }
                    items(peers) { peer ->
                        Card(
                            Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
                        ) {
                            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    // optString falls back to an empty string when "name" is
                                    // missing.
                                    Text(peer.optString("name"), fontWeight = FontWeight.Bold)
                                    Text(peer.optString("bio", "No bio provided"), color = muted)
                                }
                                // A numeric rating is shown as its string form, and "No rating"
                                // appears only when the key is absent.
                                Text(peer.optString("rating", "No rating"), color = muted)
                            }
                        }
                    }
                }
            } else {
                Text("Join this study group to read and take part in the conversation.", Modifier.padding(20.dp), color = muted)
                // This branch runs only when group is non-null. A missing "is_member" key reads as
                // false, so the button is shown.
                if (!group!!.optBoolean("is_member")) {
                    // The button stays disabled while a join request is in flight, which prevents
                    // repeated taps from sending a second POST.
                    val joinEnabled = !joining
                    Button(
                        onClick = {
                            joining = true
                            scope.launch { joinStudyGroup() }
                        },
                        modifier = Modifier.padding(20.dp).fillMaxWidth().height(54.dp),
                        enabled = joinEnabled
                    ) {
                        // The label follows the same flag, so the text changes back when the
                        // finally block in joinStudyGroup resets it.
                        Text(if (joining) "Joining…" else "Join this study group")
                    }
                }
            }
        }
    }

}

/** The student pages' index of the peers page. */
const val NAV_PEERS = 3

/** The student pages' shell: the title with refresh and sign out, the peers page in the bar, and the page. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudentLayout(
    title: String,
    page: Int,
    onNavigate: (Int) -> Unit,
    onLogout: () -> Unit,
    onRefresh: suspend () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    // Refresh launches run in this layout's own scope, separate from the screen's join scope.
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                actions = {
                    IconButton({ scope.launch { onRefresh() } }) { Icon(Icons.Outlined.Refresh, "Refresh") }
                    TextButton(onLogout) { Text("Sign out") }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // The item is selected when page equals NAV_PEERS, and a tap sends NAV_PEERS back
                // through onNavigate.
                NavigationBarItem(page == NAV_PEERS, { onNavigate(NAV_PEERS) }, { Icon(Icons.Outlined.Groups, null) }, label = { Text("Peers") })
            }
        },
        content = content,
    )
}
