/*
 * Builds battle action requests and runs them in the background, alongside one-line readers and
 * writers over the sheet's Compose state. battleAction produces the payload, and runBattleAction
 * adds the target, sends it through StudyApi.call and reports the outcome through the busy, error
 * and revision states. The revision counter only advances after a call and its success callback
 * both finish without error.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Small state readers and writers that the battle sheet uses to update its UI state.
internal fun selectedOf(state: MutableState<String>): String = state.value
private fun readSheet(state: MutableState<JSONObject?>): JSONObject? = state.value
private fun readActions(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun readTargets(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun readLoading(state: MutableState<Boolean>): Boolean = state.value
internal fun setLoaded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isSourceVisible(state: MutableState<Boolean>): Boolean = state.value
internal fun setSourceVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSelected(state: MutableState<JSONObject?>): JSONObject? = state.value
private fun readSaved(state: MutableState<Boolean>): Boolean = state.value
private fun writeSaved(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFilter(state: MutableState<String>): String = state.value
private fun readTitle(state: MutableState<String>): String = state.value
private fun readIndex(state: MutableIntState): Int = state.intValue
private fun readName(state: MutableState<String>): String = state.value
internal fun readSelection(state: MutableState<Set<String>>): Set<String> = state.value
internal fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isDialogVisible(state: MutableState<Boolean>): Boolean = state.value
internal fun setDialogVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readMessage(state: MutableState<String>): String = state.value
internal fun refreshKeyOf(state: MutableIntState): Int = state.intValue
private fun readCount(state: MutableIntState): Int = state.intValue
internal fun isCreating(state: MutableState<Boolean>): Boolean = state.value

/**
 * The caller's UI sees the busy flag and cleared error right away, before the network work starts
 * inside the launched coroutine.
 */
internal fun runBattleAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    targetId: String,
    revision: MutableIntState,
    payload: JSONObject,
    afterSuccess: (JSONObject) -> Unit = {},
) {
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            // JSONObject.put changes payload itself and returns it, so the "target" key stays on
            // the caller's object afterwards.
            val request = payload.put("target", targetId)
            // The first parameter of call keeps its default value.
            val result = StudyApi.call(body = request)
            // afterSuccess runs before the revision bump, so if it throws, revision stays
            // unchanged and its message lands in error.
            afterSuccess(result)
            revision.value += 1
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled scope ends the coroutine instead of showing
            // a failure message.
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "Battle action failed."
        } finally {
            // The busy flag is cleared on success, failure and cancellation alike.
            busy.value = false
        }
    }
}

/**
 * For example, battleId holding "b7" and action "attack" gives
 * {"action":"attack","battleId":"b7"}, to which runBattleAction later adds "target".
 */
internal fun battleAction(battleId: MutableState<String>, action: String) = JSONObject()
    .put("action", action)
    .put("battleId", selectedOf(battleId))
