/*
 * Renders one live battle round from a server snapshot whose `battle`, `sync` and `participants`
 * parts pick the view by round state: waiting, playing, review, finished, or no round. A coroutine
 * restarted for each new `sync` ticks a countdown from the server's clock, and both the timer text
 * and the playing-state enable check read it. Answers go through `submit`, which posts a
 * battle-round action, locks the round locally and calls `refresh` so the caller fetches a new
 * snapshot. In text mode an optional photo is uploaded first and its attachment id is added to the
 * answer. The busy and error flags are shared by the UI and both send paths.
 */
package org.fenveto.app

import android.os.SystemClock
import android.util.Base64

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun NativeBattleRound(detail: JSONObject, userId: String, target: String, refresh: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val battle = detail.getJSONObject("battle")
    val sync = detail.getJSONObject("sync")
    val round = sync.optJSONObject("round")
    // A missing round or index becomes -1, so the round-keyed state below still has a key when no
    // round exists.
    val index = round?.optInt("index", -1) ?: -1
    // Keyed on battle id and round index, so the draft resets to empty whenever the round advances
    // or a different battle is shown.
    val text = remember(battle.optString("id"), index) { mutableStateOf("") }
    val photo = remember(battle.optString("id"), index) { mutableStateOf<SolutionPhoto?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Keyed like the draft, so one round's lock does not carry into the next; busy, error and
    // countdown are unkeyed and survive round changes.
    val submitted = remember(battle.optString("id"), index) { mutableStateOf(false) }
    val countdown = remember { mutableIntStateOf(0) }
    val participants = detail.objects("participants")
    val me = participants.firstOrNull { it.optString("user_id") == userId }
    // Only a fighter who has joined or already submitted counts as active; anyone else gets the
    // watching notice and no text field.
    val activeFighter = me?.optString("role") == "fighter" && me.optString("status") in listOf("joined", "submitted")
    if (!activeFighter) Text("Watching live · answers stay hidden until the round closes", color = MaterialTheme.colorScheme.primary)
    sync.objects("totals").forEach { score ->
        val name = participants.firstOrNull { it.optString("user_id") == score.optString("userId") }?.optString("user_name") ?: "Player"
        // A positive pending count means some of that player's answers are still being scored.
        val marking = if (score.optInt("pending") > 0) " · marking" else ""
        Text("$name · ${score.optDouble("score")} pts$marking", style = MaterialTheme.typography.titleMedium)
    }
    // User ids that have answered the current round, or an empty list when the key is absent.
    val answered = sync.optJSONArray("answeredBy")?.let { array -> List(array.length()) { array.optString(it) } }.orEmpty()
    // Ticks the countdown against the server clock, offset by the time elapsed since this sync arrived.
    LaunchedEffect(sync) {
        // elapsedRealtime is monotonic, so adding the time since this snapshot to serverNow
        // estimates server time without relying on the device's wall clock.
        val clock = SystemClock.elapsedRealtime()
        while (true) {
            val now = sync.optLong("serverNow") + SystemClock.elapsedRealtime() - clock
            // The deadline is closesAt while playing, revealUntil in review (now when null, giving
            // zero), and startsAt in any other state.
            val expires = when (round?.optString("state")) {
                "playing" -> round?.optLong("closesAt") ?: now
                "review" -> if (round.isNull("revealUntil")) now else round.optLong("revealUntil")
                else -> round?.optLong("startsAt") ?: now
            }
            // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, 1 ms gives
            // 1, and a passed deadline clamps to 0.
            countdown.intValue = ((expires - now + 999) / 1000).coerceAtLeast(0).toInt()
            // Rechecking five times a second keeps the shown second close to the boundary; the
            // loop ends only when the effect is cancelled by a new sync or by leaving composition.
            delay(200)
        }
    }
    when (round?.optString("state")) {
        "waiting" -> Text("Starting in ${countdown.intValue}…", style = MaterialTheme.typography.headlineLarge)
        "review" -> {
            Text("Round ${index + 1} results", style = MaterialTheme.typography.headlineSmall)
            // Picks this round's entry out of all results in the snapshot by its index.
            val result = sync.objects("results").firstOrNull { it.optInt("index") == index }
            result?.objects("players")?.forEach { score ->
                val name = participants.firstOrNull { it.optString("user_id") == score.optString("userId") }?.optString("user_name") ?: "Player"
                Text("$name · ${if (score.isNull("score")) "Marking…" else "+${score.optDouble("score")} pts"}")
                NativeAnswer(score.optString("feedback"))
            }
            // optJSONObject returns null for an out-of-range index, so the question text falls
            // back to empty.
            val question = JSONArray(battle.getString("questions_json")).optJSONObject(index)
            NativeAnswer(question?.optString("question").orEmpty())
            // The correct option is shown only when the result has a non-null index; that index is
            // looked up in the question's options.
            if (result?.isNull("correctOptionIndex") == false) NativeAnswer("Correct answer: ${question?.optJSONArray("options")?.optString(result.optInt("correctOptionIndex")).orEmpty()}")
            result?.optString("explanation")?.takeIf { it.isNotBlank() }?.let { NativeAnswer(it) }
            // The non-null assertion holds because this branch matched the round's state.
            Text(if (round!!.isNull("revealUntil")) "Next question starts after both solutions are marked." else "Next round in ${countdown.intValue}s…")
        }
        "finished" -> Text("All rounds closed. Scores are being finalized.")
        "playing" -> {
            val question = JSONArray(battle.getString("questions_json")).optJSONObject(index)
            // Enabled only with no send running, the round not locked locally or in answeredBy,
            // time left, and the user a fighter still in joined status.
            val enabled = !busy.value && !submitted.value && userId !in answered && countdown.intValue > 0 &&
                me?.optString("role") == "fighter" && me.optString("status") == "joined"
            Text("Question ${index + 1} · ${countdown.intValue}s", style = MaterialTheme.typography.titleMedium)
            NativeAnswer(question?.optString("question").orEmpty())
            // In mcq mode the tapped option's index is the answer; otherwise a JSON object with
            // text and an optional attachment is sent.
            if (battle.optString("mode") == "mcq") {
                val options = question?.optJSONArray("options")
                repeat(options?.length() ?: 0) { optionIndex ->
                    OutlinedButton(
                        onClick = { submit(scope, busy, error, target, battle, index, refresh, submitted, optionIndex) },
                        modifier = Modifier.fillMaxWidth(), enabled = enabled
                    ) { NativeAnswer(options!!.optString(optionIndex), Modifier, false) }
                }
            } else if (activeFighter) {
                // Typed input is cut to its first 6000 characters.
                OutlinedTextField(
                    text.value, { text.value = it.take(6000) }, modifier = Modifier.fillMaxWidth(), enabled = enabled,
                    label = `ComposableSingletons$NativeBattleRoundKt`.showWorkingLabel, minLines = 3
                )
                // Picker failures appear through the shared error text.
                SolutionPhotoPicker(photo.value, enabled, { photo.value = it }, { failure -> error.value = failure })
                // Busy is set before the coroutine starts, so the button disables at once during
                // the upload.
                Button(onClick = {
                    busy.value = true
                    scope.launch {
                        try {
                            val answer = JSONObject().put("text", text.value)
                            photo.value?.let { selected ->
                                val (file, uri) = mediaFile(context, ".jpg")
                                // The temporary file is deleted whether the upload succeeds or
                                // throws.
                                try {
                                    writeScanPhoto(file, selected)
                                    answer.put("imageAttachmentId", StudyApi.media(context, uri, target = target).getString("id"))
                                } finally {
                                    file.delete()
                                }
                            }
                            // submit clears busy in its own finally, so this path resets busy only
                            // when it fails before reaching here.
                            submit(scope, busy, error, target, battle, index, refresh, submitted, answer)
                        } catch (exception: Exception) {
                            // Cancellation is rethrown so that leaving the screen stops the work
                            // instead of showing an error.
                            if (exception is CancellationException) throw exception
                            error.value = exception.message ?: "Could not upload solution."
                            busy.value = false
                        }
                    }
                }, enabled = enabled && (text.value.isNotBlank() || photo.value != null), content = `ComposableSingletons$NativeBattleRoundKt`.lockSolutionLabel)
            }
            // Shown after a local send or once the server lists this user as having answered.
            if (submitted.value || userId in answered) Text("Answer locked. The next round starts for everyone together.")
            // Other players are named as having answered; their answers appear only in review.
            participants.filter { it.optString("user_id") != userId && it.optString("user_id") in answered }
                .forEach { Text("${it.optString("user_name")} has answered.") }
        }
        null -> Text("Waiting for an opponent. Both players share the same question clock.")
    }
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    Spacer(Modifier.height(8.dp))
}

/**
 * Posts one answer for the given round, either an Int option index or a JSONObject, then locks and
 * refreshes.
 */
private fun submit(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>,
    target: String, battle: JSONObject, index: Int, refresh: () -> Unit,
    submitted: MutableState<Boolean>, answer: Any
) {
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            StudyApi.call(body = JSONObject().put("action", "battle-round").put("target", target)
                .put("battleId", battle.getString("id")).put("index", index).put("answer", answer))
            // The lock is set only after the call returns without throwing, and refresh then pulls
            // the next snapshot.
            submitted.value = true
            refresh()
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            error.value = exception.message ?: "Answer could not be sent."
        } finally {
            // Busy is cleared on success, failure and cancellation alike.
            busy.value = false
        }
    }
}
