/*
 * Helpers that write Compose state holders, plus the answer-submission entry point. Most functions
 * assign one value to a MutableState or MutableIntState. submitAnswers picks between a JSON
 * request built from the answers map and a coroutine that passes copies of both maps and the
 * shared state holders to submitBattleSolutions.
 */
package org.fenveto.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dradalin.api.user.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A new set is built from the current selection and assigned each time. An option already present,
 * or absent when deselected, leaves the contents unchanged, e.g. {"a"} + "b" gives {"a","b"}.
 */
internal fun toggleSelected(option: String, state: MutableState<Set<String>>, selected: Boolean) {
    setSelected(
        state,
        if (selected) readSelection(state) + option else readSelection(state) - option
    )
}

private fun readCounter(state: MutableIntState): Int = state.intValue

internal fun updatePhoto(photos: SnapshotStateMap<Int, SolutionPhoto>, index: Int, photo: SolutionPhoto?) {
    // Passing null removes the entry, so the map only holds indices that currently have a photo.
    if (photo == null) photos.remove(index) else photos[index] = photo
}

// Without photos the answers are sent directly; with photos the upload runs in a coroutine.
internal fun submitAnswers(
    hasPhotos: Boolean,
    answers: SnapshotStateMap<Int, Any>,
    photos: SnapshotStateMap<Int, SolutionPhoto>,
    scope: CoroutineScope,
    battle: MutableState<String>,
    submitting: MutableState<Boolean>,
    error: MutableState<String>,
    target: String,
    counter: MutableIntState,
    context: Context
) {
    if (!hasPhotos) {
        val answersObj = JSONObject()
        // JSONObject keys are strings, so answer index 3 is stored under "3" with its value
        // unchanged.
        for ((index, answer) in answers) {
            answersObj.put(index.toString(), answer)
        }
        val body = battleAction(battle, "battle-submit")
            .put("answers", answersObj)
        runBattleAction(scope, submitting, error, target, counter, body)
    } else {
        // The busy flag and cleared error are written before launch, so they change at call time
        // rather than when the coroutine first runs.
        writeBusy(submitting, true)
        setError(error, "")
        // toMap copies the current entries, so edits to answers or photos after this call do not
        // reach the running upload.
        val answersSnapshot = answers.toMap()
        val photosSnapshot = photos.toMap()
        scope.launch {
            submitBattleSolutions(answersSnapshot, photosSnapshot, target, context, battle, counter, error, submitting)
        }
    }
}

fun setIntCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIntIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

fun setIntTotal(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIntStep(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setSource(state: MutableState<JSONObject?>, obj: JSONObject) {
    state.value = obj
}

internal fun setDetail(state: MutableState<JSONObject?>, obj: JSONObject?) {
    state.value = obj
}

internal fun setMembers(state: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    state.value = list
}

internal fun setList(state: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    state.value = list
}

private fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelected(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

fun setError(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readUser(state: State<User?>): User? = state.value
