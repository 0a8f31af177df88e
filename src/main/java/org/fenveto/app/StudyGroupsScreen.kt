/*
 * Shows a searchable list of study groups, lets the user create a group in a dialog, preview a
 * selected group and join it, and hands groups the user belongs to over to a conversation view.
 * One nullable `group` state drives the screen: null means list mode, a group without is_member
 * shows a preview with a join button, and a group with is_member replaces the whole screen with
 * PeerConversation. The loading, saving and error flags are shared by the dialog, the list loader
 * and the join action, so the same error text appears in whichever view is open. onChatOpen
 * reports whether a group is open and is reset to false when the screen leaves composition.
 */
package org.fenveto.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudyGroupsScreen(back: () -> Unit, onChatOpen: (Boolean) -> Unit = {}) {
    // Coroutines launched for create and join belong to this composition and are cancelled when
    // the screen leaves it.
    val scope = rememberCoroutineScope()
    // Dialog visibility and its typed text use rememberSaveable, so they survive configuration
    // changes, while the fetched list below does not and is reloaded by the effect.
    var creating by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    var groups by remember { mutableStateOf(listOf<JSONObject>()) }
    var groupQuery by rememberSaveable { mutableStateOf("") }
    // The MutableState object itself is kept so StudyGroupItem can set the selected group
    // directly; `group` is only a delegate over it.
    val groupState = remember { mutableStateOf<JSONObject?>(null) }; var group by groupState
    // Keyed on the group id, this fires true when a group with a new id opens and false when the
    // id becomes null; replacing a group with one of the same id does not fire again.
    LaunchedEffect(group?.optString("id")) { onChatOpen(group != null) }
    DisposableEffect(Unit) { onDispose { onChatOpen(false) } }
    var loading by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    if (creating) {
        AlertDialog(
            onDismissRequest = { if (!saving) creating = false },
            confirmButton = {
                TextButton(
                    enabled = !saving && name.isNotBlank(),
                    onClick = {
                        scope.launch {
                            // While saving, both dialog buttons are disabled and outside dismissal
                            // is ignored, so the request cannot be abandoned halfway.
                            saving = true
                            error = null
                            try {
                                // The created group becomes the selected group; if the server
                                // marks it is_member, the next composition goes straight to the
                                // conversation.
                                group = createGroup(name, description)
                                name = ""
                                description = ""
                                creating = false
                            } catch (exception: Exception) {
                                // Rethrowing cancellation keeps a cancelled scope from being
                                // reported to the user as a failure.
                                if (exception is CancellationException) throw exception
                                error = exception.message ?: "Unable to create study group."
                            } finally {
                                saving = false
                            }
                        }
                    }
                ) { Text("Create") }
            },
            dismissButton = {
                TextButton(enabled = !saving, onClick = { creating = false }) { Text("Cancel") }
            },
            title = { Text("New study group") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Input is cut to 80 characters, so pasted longer text is silently truncated;
                    // the description is cut to 300 the same way.
                    OutlinedTextField(name, { name = it.take(80) }, label = { Text("Group name") }, singleLine = true)
                    OutlinedTextField(description, { description = it.take(300) }, label = { Text("Description") }, maxLines = 3)
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        )
    }
    // Bumped by the refresh action to reload the group list.
    var refreshKey by remember { mutableIntStateOf(0) }
    // Any change of these keys cancels the running effect and starts a new one, so each keystroke
    // in the search field cancels the pending 300 ms wait and only the last query is sent.
    LaunchedEffect(group?.optString("id"), refreshKey, groupQuery, LocalReconnects.current) {
        // While a group is open, the list is not reloaded and keeps its previous contents.
        if (group != null) return@LaunchedEffect
        loading = true
        error = null
        try {
            if (group == null) {
                // Debounce typing in the search field.
                delay(300)
                // The query is URL-encoded, so typing "a b" sends q=a+b.
                val data = StudyApi.call("groups&q=" + URLEncoder.encode(groupQuery, "UTF-8")).getJSONArray("groups")
                groups = (0 until data.length()).map { data.getJSONObject(it) }
            }
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            error = exception.message ?: "Unable to load study groups."
        } finally {
            loading = false
        }
    }
    // With a group open, the system back gesture returns to the list instead of leaving the
    // screen.
    BackHandler(enabled = group != null) { group = null }
    group?.takeIf { it.optBoolean("is_member") }?.let { joined ->
        PeerConversation(joined.getString("id"), joined.optString("name"), true) { group = null }
        // Returning here skips the Scaffold entirely; closing the conversation clears `group`,
        // which brings the list back.
        return
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(group?.optString("name") ?: "Study together", maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = { if (group != null) group = null else back() }) { Text("←") }
                },
                actions = {
                    IconButton(onClick = { refreshKey++ }) { Text("↻") }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A local copy gives a smart-cast non-null value and pins the join action to the group
            // shown in this composition.
            val selected = group
            if (selected == null) {
                OutlinedTextField(groupQuery, { groupQuery = it.take(80) }, modifier = Modifier.fillMaxWidth(), label = { Text("Search groups") }, singleLine = true)
                Button(onClick = { error = null; creating = true }, modifier = Modifier.fillMaxWidth()) { Text("Create study group") }
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying items by group id keeps row identity stable when a search or refresh
                    // reorders the list.
                    items(groups.size, key = { groups[it].optString("id") }) { StudyGroupItem(groups, groupState)(this, it) }
                }
            } else {
                Text(selected.optString("description"))
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(
                    enabled = !saving,
                    onClick = {
                        scope.launch {
                            saving = true
                            error = null
                            try {
                                // The join reply replaces the selected group, so a reply with
                                // is_member true switches the screen to the conversation on the
                                // next composition.
                                group = StudyApi.call("groups&join=" + URLEncoder.encode(selected.getString("id"), "UTF-8")).getJSONObject("group")
                                refreshKey++
                            } catch (exception: Exception) {
                                if (exception is CancellationException) throw exception
                                error = exception.message ?: "Unable to join study group."
                            } finally {
                                saving = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Join group") }
            }
        }
    }
}

/** Creates a study group (name and description trimmed) and answers it; its creator is a member. */
internal suspend fun createGroup(name: String, description: String): JSONObject = StudyApi.call(
    "groups",
    JSONObject().put("name", name.trim()).put("description", description.trim())
).getJSONObject("group")
