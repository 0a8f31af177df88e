/*
 * A Compose screen that turns points into gifts in two ways: a membership gift redeemed for a
 * number of days, or a brand gift card request sent to an email address. On entry, a launched
 * effect fetches both the card amount options and the membership gift list from StudyApi under
 * "gift-cashout". Chips and the email field fill in the card request, and each path confirms in
 * its own dialog before posting to the same endpoint. The shared submitting flag locks controls in
 * both paths while a call runs, the shared error text shows failures from either path, and
 * refreshBalance runs after each success.
 */
package org.fenveto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * The points parameter is the balance used for every affordability check and for the
 * remaining-balance figure, so it must reflect refreshBalance for those checks to stay current.
 */
@Composable
fun NativeGiftCashout(points: Int, back: () -> Unit, refreshBalance: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The linked map keeps insertion order, so the chips appear in this order; the keys are what
    // gets sent as brand.
    val labels = remember { linkedMapOf("amazon" to "Amazon", "apple" to "Apple", "visa" to "Visa", "steam" to "Steam") }
    var brand by remember { mutableStateOf("amazon") }
    var options by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var membershipGifts by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Created once per composition and sent with each membership redemption; it is replaced only
    // after a success, so retrying a failed redemption reuses the same id.
    var requestId by remember { mutableStateOf(UUID.randomUUID().toString()) }
    var selectedGift by remember { mutableStateOf<JSONObject?>(null) }
    var statusMessage by remember { mutableStateOf("") }
    // If no loaded option has amountUsd 5, requiredPoints stays null and the request button stays
    // disabled until the user picks a chip.
    var selectedAmount by remember { mutableIntStateOf(5) }
    var email by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var submitted by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var retry by remember { mutableIntStateOf(0) }
    // Reruns when retry is incremented or the LocalReconnects value changes; CancellationException
    // is rethrown so cancelling the effect is not shown as a load error.
    LaunchedEffect(retry, LocalReconnects.current) {
        try {
            val response = StudyApi.call("gift-cashout")
            options = response.objects("options"); membershipGifts = response.objects("membershipGifts"); error = ""
        } catch (err: Exception) { if (err is CancellationException) throw err; error = err.message ?: "Could not load gift cards." }
    }
    // Looks up the cost of the chosen amount, e.g. options [{amountUsd:5, points:500},
    // {amountUsd:10, points:950}] with selectedAmount 10 gives 950; no match gives null.
    val requiredPoints = options.firstOrNull { it.optInt("amountUsd") == selectedAmount }?.optInt("points")
    Scaffold(topBar = { TopAppBar(title = { Text("Gift cards") }, navigationIcon = { TextButton(back) { Text("Back") } }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding).imePadding().verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("Turn points into a gift card", style = MaterialTheme.typography.headlineMedium)
            Text("Balance · $points SyllaPoints")
            Text("SyllaPlus gifts", style = MaterialTheme.typography.titleLarge)
            Text("Get a single-use code instantly in your Peers inbox. Redeem at checkout or give it to a friend. Codes expire after three months.")
            membershipGifts.forEach { gift ->
                val days = gift.optInt("days")
                val cost = gift.optInt("points")
                // Disabled when the balance is below the cost, e.g. 300 points against a 500-point
                // gift; optInt gives 0 for a missing points key, which any balance covers.
                OutlinedButton(onClick = { selectedGift = gift }, modifier = Modifier.fillMaxWidth(), enabled = !submitting && points >= cost) { Text("$days days · $cost points") }
            }
            if (statusMessage.isNotBlank()) Text(statusMessage)
            HorizontalDivider()
            Text("An administrator reviews your request and arranges delivery to the email you provide.")
            // Brand chips stay locked after a successful request, so the confirmed choice cannot
            // change afterwards.
            labels.forEach { (key, label) -> FilterChip(selected = brand == key, onClick = { brand = key }, label = { Text(label) }, enabled = !submitting && !submitted) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { options.forEach { option -> val amount = option.optInt("amountUsd"); FilterChip(selected = selectedAmount == amount, onClick = { selectedAmount = amount }, label = { Text(option.optString("label")) }, enabled = !submitting && !submitted) } }
            requiredPoints?.let { Text("$it SyllaPoints required") }
            // Input is cut to 120 characters as it is typed; surrounding spaces are removed only
            // when the email is shown or sent.
            OutlinedTextField(value = email, onValueChange = { email = it.take(120) }, label = { Text("Delivery email") }, modifier = Modifier.fillMaxWidth(), enabled = !submitting && !submitted, singleLine = true)
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            // Retry appears only while no options are loaded, so a failed submit with options
            // present shows the error without this button.
            if (options.isEmpty() && error.isNotBlank()) OutlinedButton(onClick = { retry += 1 }) { Text("Retry") }
            // All checks must pass, e.g. requiredPoints 500, balance 600 and an email containing
            // "@" enables it; after success, only the submitted message is shown.
            if (submitted) Text("Request submitted. An administrator will review it.") else Button(onClick = { showConfirm = true }, modifier = Modifier.fillMaxWidth(), enabled = !submitting && requiredPoints != null && points >= requiredPoints && email.contains("@")) { Text(if (submitting) "Submitting…" else "Request gift card") }
        }
    }
    // Confirming hides the dialog and sets submitting before the coroutine starts, so the button
    // cannot fire a second request while one is pending.
    if (showConfirm) AlertDialog(onDismissRequest = { showConfirm = false }, title = { Text("Confirm request") },
        text = { Text("Use $requiredPoints SyllaPoints for a ${labels[brand]} gift card? Delivery email: ${email.trim()}") },
        confirmButton = { Button(onClick = {
            showConfirm = false; submitting = true; error = ""
            scope.launch {
                try {
                    // The card request carries brand, amountUsd and the trimmed email, with no
                    // requestId.
                    StudyApi.call("gift-cashout", JSONObject().put("brand", brand).put("amountUsd", selectedAmount).put("email", email.trim()))
                    // Set only on success, so a failure keeps the form editable for another
                    // attempt.
                    submitted = true
                    refreshBalance()
                } catch (err: Exception) { if (err is CancellationException) throw err; error = err.message ?: "Could not submit request." } finally { submitting = false }
            }
        }) { Text("Submit request") } },
        dismissButton = { TextButton({ showConfirm = false }) { Text("Cancel") } })
    // The dialog shows while a gift is selected; the remaining figure is balance minus cost, e.g.
    // 1200 − 500 gives 700.
    selectedGift?.let { gift ->
        AlertDialog(
            onDismissRequest = { selectedGift = null },
            title = { Text("Redeem SyllaPlus gift") },
            text = { Text("Spend ${gift.optInt("points")} SyllaPoints for ${gift.optInt("days")} days of SyllaPlus? Your remaining balance will be ${points - gift.optInt("points")} points. The single-use code will arrive in your Peers inbox and expires in three months.") },
            confirmButton = { Button(onClick = {
                val days = gift.optInt("days")
                selectedGift = null; submitting = true; error = ""
                scope.launch {
                    try {
                        StudyApi.call("gift-cashout", JSONObject().put("days", days).put("requestId", requestId))
                        statusMessage = "Your code is on its way to your Peers inbox."
                        // A fresh id after success makes the next redemption a separate request.
                        requestId = UUID.randomUUID().toString()
                        refreshBalance()
                    } catch (err: Exception) { if (err is CancellationException) throw err; error = err.message ?: "Could not redeem gift." } finally { submitting = false }
                }
            }, enabled = !submitting) { Text("Confirm · ${gift.optInt("points")} points") } },
            dismissButton = { TextButton({ selectedGift = null }) { Text("Cancel") } })
    }
}
