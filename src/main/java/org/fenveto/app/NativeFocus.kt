/*
 * Tracks study time for a user and shows it as a 30-minute focus ring. rememberNativeFocus keeps
 * one NativeFocusState per userId and runs two loops on it. A server heartbeat every 30 seconds
 * sets the seconds, daily minutes, connection flag and message. A one-second local tick updates
 * the idle pause and moves the seconds forward between heartbeats. VerifiedFocusScreen only reads
 * that state to show the remaining time, the daily rounds and the latest message.
 */
package org.fenveto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * The state is keyed on userId, so a different user starts from a fresh NativeFocusState. Bumping
 * settingsRevision restarts only the heartbeat effect, which reloads preferences. If
 * idleTimeoutMinutes is missing, idleMinutes falls back to 60 rather than keeping its current
 * value.
 */
@Composable fun rememberNativeFocus(userId: String?, settingsRevision: Int = 0): NativeFocusState { val state = remember(userId) { NativeFocusState() }; val owner = LocalLifecycleOwner.current
    // Loads the study preferences once, then reports a heartbeat every 30 seconds; failing to load settings keeps the defaults.
    LaunchedEffect(userId, settingsRevision) { if (userId == null) return@LaunchedEffect; try { StudyApi.call("settings").optJSONObject("preferences")?.let { state.goal = it.optInt("studyGoalMinutes", state.goal); state.idleMinutes = it.optInt("idleTimeoutMinutes", 60) } } catch (e: Exception) {}
        // Each heartbeat reports whether the screen is resumed and not idle-paused. The server's
        // activeSeconds overwrites the local count. Cancellation is rethrown so leaving the
        // composition still stops the loop instead of marking the user offline. A reply with zero
        // points leaves the last message in place.
        while (isActive) { val active = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !state.paused; try { val account = StudyApi.call(body = JSONObject().put("action", "study-heartbeat").put("active", active)); state.seconds = account.optInt("activeSeconds"); state.dailyMinutes = account.optInt("dailyMinutes"); state.connected = true; if (account.optInt("pointsAwarded") > 0) state.message = "+${account.optInt("pointsAwarded")} SyllaPoints. Your next round has started." } catch (e: Exception) { if (e is CancellationException) throw e; state.connected = false; state.message = "Connect to confirm your study progress." }; delay(30_000) } }
    // Local countdown so the ring moves smoothly between server confirmations; it pauses once no touch has come for the idle window.
    LaunchedEffect(userId, state.paused) { while (isActive) { delay(1_000); state.paused = System.currentTimeMillis() - state.lastInteraction >= state.idleMinutes * 60_000L; if (!state.paused && userId != null && state.connected && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) state.seconds = minOf(1799, state.seconds + 1) } }
    return state }

/**
 * remaining is clamped to 0..1800; for example, 1250 seconds leaves 550, shown as 09:10.
 */
@Composable fun VerifiedFocusScreen(state: NativeFocusState, signedIn: Boolean, back: () -> Unit) { val remaining = (1800 - state.seconds).coerceIn(0, 1800)
    Column(Modifier.fillMaxSize().background(forest).safeDrawingPadding().padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { IconButton(back) { Icon(Icons.Default.ArrowBack, "Back", tint = Color.White) }; Text("YOUR FOCUS SPACE", color = lime, fontSize = 12.sp) }
        // Integer division counts only whole rounds: 75 daily minutes against a 120-minute goal
        // reads "2 of 4".
        Spacer(Modifier.weight(1f)); Text("One round. Then the next.", color = Color.White, fontSize = 34.sp, fontFamily = WebsiteDisplay); Text("${state.dailyMinutes / 30} of ${state.goal / 30} daily rounds complete", Modifier.padding(top = 14.dp), color = Color(0xFFB7CDBE))
        // Progress is the elapsed fraction of one round, so 900 seconds draws half the ring.
        Box(Modifier.padding(vertical = 40.dp).size(260.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator({ state.seconds / 1800f }, Modifier.fillMaxSize(), color = lime, strokeWidth = 5.dp, trackColor = Color(0xFF365849)); Text("%02d:%02d".format(remaining / 60, remaining % 60), color = Color.White, fontSize = 65.sp, fontFamily = WebsiteDisplay) }
        Text(if (!signedIn) "Sign in to save study time and earn points." else "Study time starts automatically while Fenveto is open.", color = Color(0xFFB7CDBE), fontSize = 14.sp)
        // A blank message falls back to the default explanation.
        Spacer(Modifier.weight(1f)); Text(state.message.ifBlank { "Every completed 30-minute round is confirmed by your account. Rounds continue automatically." }, color = Color(0xFFB7CDBE), fontSize = 12.sp) } }
