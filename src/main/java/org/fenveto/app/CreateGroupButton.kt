/*
 * Compose controls for a group-creation form whose state lives in caller-owned MutableState
 * objects passed in as parameters. The create button posts the trimmed name to StudyApi inside a
 * coroutine. On success it puts the returned group at the head of the list, selects it and clears
 * both inputs. creatingState is set before the request and cleared after it, and it disables both
 * buttons meanwhile. Back handling clears a selected peer before falling through to the caller's
 * action.
 */
package org.fenveto.app

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun isBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun nameText(state: MutableState<String>): String = state.value
private fun queryText(state: MutableState<String>): String = state.value

private fun peerList(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun errorText(state: MutableState<String?>): String? = state.value

private fun selectedPeer(state: MutableState<JSONObject?>): JSONObject? = state.value


private fun isSubmitting(state: MutableState<Boolean>): Boolean = state.value


private fun isGroupCreating(state: MutableState<Boolean>): Boolean = state.value
private fun setGroupCreating(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun statusText(state: MutableState<String?>): String? = state.value
private fun setStatusText(state: MutableState<String?>, value: String?) { state.value = value }

private fun setSelectedPeer(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

@Composable
private
fun CreateGroupButton(
    scope: CoroutineScope,
    nameState: MutableState<String>,
    groupState: MutableState<List<JSONObject>>,
    selectedState: MutableState<JSONObject?>,
    creatingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    membersState: MutableState<String>,
) {
    // Needs at least three characters after trimming and no request in flight; for example, "  ab
    // " trims to "ab" (two characters), so the button stays disabled.
    val enabled = nameText(nameState).trim().length >= 3 && !isGroupCreating(creatingState)
    val onClick: () -> Unit = {
        setGroupCreating(creatingState, true)
        setStatusText(errorState, null)
        scope.launch {
            // runCatching turns any exception from token parsing, JSON access or the network call
            // into a failure handled below.
            val result = runCatching {
                // Splitting on single spaces yields empty tokens for repeated spaces; the filter
                // drops them, so "4  7" becomes ["4", "7"].
                val ids = membersState.value.trim().split(" ").filter { item ->
                    item.trim().split(" ")[0].isNotEmpty()
                }
                // Peers whose id text matches one of those tokens make up the member list.
                val members = peerList(groupState).filter { it.getLong("id").toString() in ids }
                    .map { it.getLong("id") }
                // The block's value is the "group" object of the response; if that key is missing,
                // the thrown exception reaches onFailure.
                StudyApi.call("groups", JSONObject().put("name", nameText(nameState).trim())).getJSONObject("group")
            }
            result.onSuccess { group ->
                groupState.value = listOf(group) + peerList(groupState)
                setSelectedPeer(selectedState, group)
                nameState.value = ""
                membersState.value = ""
            }.onFailure { error ->
                setStatusText(errorState, error.message ?: "Could not create group.")
            }
            // Runs after either branch, so both buttons become enabled again.
            setGroupCreating(creatingState, false)
        }
    }
    Button(onClick, enabled = enabled) {
        Text(if (isGroupCreating(creatingState)) "Creating\u2026" else "Create group")
    }
}

@Composable
private
fun CancelButton(
    dismissState: MutableState<Boolean>,
    creatingState: MutableState<Boolean>,
) {
    val onClick: () -> Unit = {
        setBusy(dismissState, false)
    }
    // Cancel stays disabled while a create request is running.
    val enabled = !isGroupCreating(creatingState)
    TextButton(onClick, enabled = enabled) {
        Text("Cancel")
    }
}

private fun selectedTabIndex(state: MutableIntState): Int = state.intValue

// Closing an open peer takes priority over leaving the screen.
private fun handleBack(onBack: () -> Unit, selectedState: MutableState<JSONObject?>) {
    if (selectedPeer(selectedState) != null) {
        setSelectedPeer(selectedState, null)
    } else {
        onBack()
    }
}
