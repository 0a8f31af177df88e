/*
 * Renders a settings screen that fetches the account's study preferences once through StudyApi,
 * lets the user edit toggles, two snapping sliders and optional bank details, and posts them all
 * back in one request. A separate switch stores a device-only billing display flag in
 * SharedPreferences, and a promo section redeems codes. The states loaded, busy and status are
 * shared by every section. Server-backed controls stay disabled until the load succeeds, busy
 * blocks both buttons while any request runs, and the last outcome of loading, saving or redeeming
 * is shown in status at the bottom.
 */
package org.fenveto.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Calendar
import java.util.UUID

/**
 * The opt-in is needed because Material3's TopAppBar is marked experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeSettingsScreen(back: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so the SharedPreferences handle is fetched again only if the context
    // changes.
    val preferences = remember(context) {
        context.getSharedPreferences("fenveto-native", Context.MODE_PRIVATE)
    }
    // Read once from disk and not gated by loaded or busy, so this switch works even when the
    // server load fails.
    var billingLocal by remember {
        mutableStateOf(
            preferences.getBoolean("billing-local-display", false)
        )
    }
    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stays false if the load fails, which keeps Save disabled so defaults are never posted over
    // the stored account values.
    var loaded by remember { mutableStateOf(false) }
    // One flag for both buttons, so a save and a promo redemption can never be in flight together.
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    var reminders by remember { mutableStateOf(true) }
    var rewards by remember { mutableStateOf(true) }
    var sounds by remember { mutableStateOf(true) }
    // Saturday or Sunday gives 150, any other day gives 90. remember keeps the first value, and
    // the load uses it as the fallback when the server omits studyGoalMinutes.
    val defaultGoal = if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) in listOf(Calendar.SATURDAY, Calendar.SUNDAY)) 150 else 90
    var goal by remember { mutableStateOf(defaultGoal) }
    var idle by remember { mutableStateOf(60) }
    var bankName by remember { mutableStateOf("") }
    var accountNumber by remember { mutableStateOf("") }
    var accountName by remember { mutableStateOf("") }
    // rememberSaveable keeps the typed code and its request id across configuration changes, so a
    // retry after rotation sends the same id.
    var promoCode by rememberSaveable { mutableStateOf("") }
    var promoKey by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    // Keyed on Unit, so it runs once each time the screen enters composition. On failure nothing
    // is retried, and reopening the screen is the only way to load again.
    LaunchedEffect(Unit) {
        try {
            val preferencesPayload = StudyApi.call("settings")
            val prefs = preferencesPayload.optJSONObject("preferences") ?: JSONObject()
            reminders = prefs.optBoolean("studyReminders", true)
            rewards = prefs.optBoolean("rewardAlerts", true)
            sounds = prefs.optBoolean("soundEnabled", true)
            // A server value is taken as is, even if it is not a multiple of 30. It snaps only
            // once the slider is moved.
            goal = prefs.optInt("studyGoalMinutes", goal)
            idle = prefs.optInt("idleTimeoutMinutes", 60)
            val bank = prefs.optJSONObject("bank")
            // The bank fields are left empty when the object is absent. optString yields "" for
            // any missing key inside it.
            if (bank != null) {
                bankName = bank.optString("name")
                accountNumber = bank.optString("accountNumber")
                accountName = bank.optString("accountName")
            }
            loaded = true
        } catch (error: Exception) {
            // With status now non-blank, the spinner below hides and the controls stay disabled.
            status = error.message ?: "Your settings could not be loaded. Reopen this screen to retry."
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Settings") }, navigationIcon = {
                IconButton(onClick = back) { nativeIcon("arrow-left") }
            })
        }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Text("Your pace. Your preferences.", fontSize = 28.sp, fontFamily = WebsiteDisplay)
            Text("These settings are shared with your Fenveto account on the web.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            ListItem(
                headlineContent = { Text("Local testing currency") },
                supportingContent = { Text("Real Google Play purchases always run; the enforced price remains in NGN.") },
                trailingContent = {
                    Switch(
                        checked = billingLocal,
                        onCheckedChange = { enabled ->
                            billingLocal = enabled
                            preferences.edit()
                                .putBoolean("billing-local-display", enabled)
                                .apply()
                        },
                    )
                }
            )
            // Shown only while the load is still pending, not after an error.
            if (!loaded && status.isBlank()) CircularProgressIndicator()
            // Each Triple holds a label, the current value and its setter, so one Row template
            // serves all three switches.
            listOf(
                Triple("Study reminders", reminders) { value: Boolean -> reminders = value },
                Triple("Reward alerts", rewards) { value: Boolean -> rewards = value },
                Triple("Study sounds", sounds) { value: Boolean -> sounds = value }
            ).forEach { (label, checked, update) ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(label)
                    Switch(checked = checked, onCheckedChange = update, enabled = loaded && !busy)
                }
            }
            // Rounds are whole 30-minute blocks, so 150 shows as 5 rounds.
            Text("Daily focus target: $goal minutes (${goal / 30} rounds)")
            // 22 steps over 30..720 give 24 stops 30 minutes apart. The handler floors to a block
            // and clamps it to 1..24, so 165f becomes 5 and then 150.
            Slider(
                value = goal.toFloat(),
                onValueChange = { goal = ((it / 30).toInt().coerceIn(1, 24)) * 30 },
                valueRange = 30f..720f,
                steps = 22,
                enabled = loaded && !busy
            )
            // Shows the current idle pause in whole minutes.
            Text("Pause after $idle minutes without activity")
            // 14 steps over 15..240 give 16 stops 15 minutes apart. 100f floors to 6 blocks, which
            // is 90 minutes.
            Slider(
                value = idle.toFloat(),
                onValueChange = { idle = ((it / 15).toInt().coerceIn(1, 16)) * 15 },
                valueRange = 15f..240f,
                steps = 14,
                enabled = loaded && !busy
            )
            // take caps pasted text at 100 characters.
            OutlinedTextField(bankName, { bankName = it.take(100) }, label = { Text("Bank name (optional)") }, modifier = Modifier.fillMaxWidth(), enabled = loaded && !busy)
            // Non-digits are dropped before truncating, so pasting "01-234" stores "01234". Save
            // accepts only an empty value or exactly 10 digits.
            OutlinedTextField(accountNumber, { accountNumber = it.filter(Char::isDigit).take(10) }, label = { Text("Account number (optional)") }, modifier = Modifier.fillMaxWidth(), enabled = loaded && !busy)
            OutlinedTextField(accountName, { accountName = it.take(120) }, label = { Text("Account holder (optional)") }, modifier = Modifier.fillMaxWidth(), enabled = loaded && !busy)
            // busy is set and status cleared before launching, which disables both buttons at once
            // against double taps.
            Button(
                onClick = {
                    busy = true
                    status = ""
                    scope.launch {
                        try {
                            // This local JSON object shadows the SharedPreferences handle inside
                            // the coroutine.
                            val preferences = JSONObject()
                                .put("studyReminders", reminders)
                                .put("rewardAlerts", rewards)
                                .put("soundEnabled", sounds)
                                .put("studyGoalMinutes", goal)
                                .put("idleTimeoutMinutes", idle)
                                .put(
                                    "bank",
                                    JSONObject()
                                        .put("name", bankName)
                                        .put("accountNumber", accountNumber)
                                        .put("accountName", accountName)
                                )
                            // The bank object is always sent, with empty strings when the user
                            // leaves it blank. The response is ignored, and only a thrown
                            // exception counts as failure.
                            StudyApi.call(body = JSONObject().put("action", "preferences").put("preferences", preferences))
                            status = "Your settings are saved."
                        } catch (error: Exception) {
                            status = error.message ?: "Settings could not be saved."
                        } finally {
                            // Runs on success and failure alike, so the controls are always
                            // re-enabled.
                            busy = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = loaded && !busy && (accountNumber.isEmpty() || accountNumber.length == 10)
            ) { Text(if (busy) "Saving…" else "Save settings") }
            HorizontalDivider()
            // Unlike the settings controls, promo entry needs only !busy and works even if the
            // load failed.
            Text("Have a promo code?", fontSize = 20.sp)
            // Every edit of the code starts a new redemption request id.
            OutlinedTextField(promoCode, { promoCode = it.take(32); promoKey = UUID.randomUUID().toString() }, label = { Text("Promo code") }, modifier = Modifier.fillMaxWidth(), enabled = !busy)
            // A retry of an unedited code reuses promoKey, so repeated taps carry the same
            // requestId.
            Button(
                onClick = {
                    busy = true
                    status = ""
                    scope.launch {
                        try {
                            val response = StudyApi.call(body = JSONObject().put("action", "redeem-promo").put("code", promoCode.trim()).put("requestId", promoKey))
                            // Any effect other than the two named ones, including a missing
                            // effect, is labelled as material downloads.
                            val noun = when (response.optString("effect")) { "plus_days" -> "SyllaPlus days"; "ai_tokens" -> "AI response tokens"; else -> "material downloads" }
                            // Missing fields show as 0 and an empty date, because optInt and
                            // optString fall back instead of throwing.
                            status = "Added ${response.optInt("value")} $noun. Available until ${response.optString("expires_at")}. Paid renewal dates stay the same."
                        } catch (error: Exception) {
                            status = error.message ?: "Your code could not be applied."
                        } finally {
                            busy = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && promoCode.isNotBlank()
            ) { Text("Apply code") }
            // Fixed text about credit expiry, independent of the response.
            Text("AI token credits expire at midnight UTC; download credits expire at the end of the UTC month.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            // A single line reports whichever of load, save or redeem finished last.
            if (status.isNotBlank()) Text(status, color = MaterialTheme.colorScheme.primary)
        }
    }
}
