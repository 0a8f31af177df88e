/*
 * Shows a billing screen that loads a plan catalog and the account's billing summary from the
 * server, then lets the user redeem a gift code, pick a region, plan and payment method, start a
 * checkout, open billing management or cancel renewal. All server calls go through
 * StudyApi.endpoint. Actions run in the composition's coroutine scope under a shared busy flag and
 * report failures through a shared error string. Bumping the refresh counter re-runs the loading
 * effect; this happens on resume, after a redeem or cancel, and while a started checkout is being
 * polled. Checkout and management pages open in the browser through openUrl.
 */
package org.fenveto.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeBillingScreen(back: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Blank means no region chosen yet; the loading effect fills it from the server or device
    // locale on first load.
    var country by rememberSaveable { mutableStateOf("") }
    var showExtension by rememberSaveable { mutableStateOf(false) }
    var bankTransferOn by rememberSaveable { mutableStateOf(false) }
    var regionMenuOpen by remember { mutableStateOf(false) }
    var catalog by remember { mutableStateOf<JSONObject?>(null) }
    var summary by remember { mutableStateOf<JSONObject?>(null) }
    // Matched against each catalog entry's "plan" value; when nothing matches, selectedCatalogPlan
    // is null and checkout stays disabled.
    var selectedPlan by rememberSaveable { mutableStateOf("monthly") }
    var agreed by rememberSaveable { mutableStateOf(false) }
    // Shared across every action, so only one request runs at a time and the inputs are disabled
    // while it does.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var confirmCancel by remember { mutableStateOf(false) }
    // Only its changes matter: each increment is a new key for the loading effect, which restarts
    // it.
    var refresh by remember { mutableIntStateOf(0) }
    // Checkout request key; regenerated whenever the plan, region or payment method changes.
    var checkoutRequestId by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    var giftCode by rememberSaveable { mutableStateOf("") }
    // Gift redemption request key; regenerated whenever the code is edited.
    var giftRequestId by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    // Saved so verification can resume after the activity is recreated.
    var pendingCheckout by rememberSaveable { mutableStateOf("") }
    // Not saved across recreation, unlike pendingCheckout, so a recreated screen polls afresh up
    // to the limit.
    var verificationAttempts by remember { mutableIntStateOf(0) }
    var statusMessage by rememberSaveable { mutableStateOf("") }
    // Re-read the server's current state whenever the activity resumes.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer is removed in onDispose so a replaced lifecycle does not keep a stale callback.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh += 1
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Re-runs on a region change, a refresh bump or a new LocalReconnects.current value; a running
    // pass is cancelled first, including its polling delay.
    LaunchedEffect(country, refresh, LocalReconnects.current) {
        error = ""
        try {
            val loadedCatalog: JSONObject = StudyApi.endpoint(
                "/api/billing?resource=catalog${if (country.length == 2) "&country=$country" else ""}",
                authenticated = false
            )
            // Prefer the server-observed country over the device locale.
            val serverCountry = loadedCatalog.optString("country").takeIf { it.length == 2 }
                ?: Locale.getDefault().country.takeIf { it.length == 2 }
            // Setting country restarts this effect with the new key, so the catalog is fetched
            // again with the country parameter instead of being stored now.
            if (country.isBlank() && serverCountry != null) {
                country = serverCountry
                return@LaunchedEffect
            }
            catalog = loadedCatalog
            // Clears a stale bank-transfer choice when the new catalog does not offer it, so the
            // switch never stays on while hidden.
            if (!loadedCatalog.optBoolean("bankTransfer")) bankTransferOn = false
            // A pending checkout takes precedence so the server reports that checkout's outcome;
            // otherwise the region is passed when it is a two-letter code.
            val query = when {
                pendingCheckout.isNotBlank() -> "?checkout=$pendingCheckout"
                country.length == 2 -> "?country=$country"
                else -> ""
            }
            summary = StudyApi.endpoint("/api/billing$query")
            // Polls for checkout confirmation: each pass waits three seconds and bumps refresh,
            // giving at most ten extra loads after checkout starts.
            if (pendingCheckout.isNotBlank() && verificationAttempts < 10) {
                verificationAttempts += 1
                delay(3_000)
                refresh += 1
            }
        } catch(e:Exception){
            // Cancellation from a restarted effect or a left screen is rethrown so it is not shown
            // as a billing error.
            if(e is CancellationException) throw e
            error = e.message ?: "Billing could not be loaded."
        }
    }

    // Read on every recomposition; when true and an approximate amount exists, the local estimate
    // is shown first and the real charge second.
    val localDisplay = context.getSharedPreferences("fenveto-native", Context.MODE_PRIVATE).getBoolean("billing-local-display", false)
    // Takes the first catalog entry whose "plan" equals selectedPlan; its "ready" flag gates the
    // checkout button.
    val currentPlans=catalog?.optJSONArray("plans"); val selectedCatalogPlan=currentPlans?.let{p->(0 until p.length()).map{p.getJSONObject(it)}.firstOrNull{it.optString("plan")==selectedPlan} }
    val subscription=summary?.optJSONObject("subscription")
    // Access counts if either the membership or the subscription object reports it, so both cards
    // and actions switch on either flag.
    val hasAccess=summary?.optJSONObject("membership")?.optBoolean("hasAccess")==true||subscription?.optBoolean("hasAccess")==true
    Scaffold(topBar={TopAppBar(title={Text("Billing")}, navigationIcon={IconButton(onClick=back){Text("<")}})}) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement=Arrangement.spacedBy(18.dp)) {
            BrandWordmark()
            Text(if(hasAccess)"Your SyllaPlus." else "Keep your momentum.", fontSize=34.sp, fontFamily=WebsiteDisplay)
            if(hasAccess){
                val membership = summary?.optJSONObject("membership")
                ElevatedCard(Modifier.fillMaxWidth(), colors=CardDefaults.elevatedCardColors(containerColor=sage)) {
                    Column(Modifier.padding(22.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){
                        Text("MEMBERSHIP ACTIVE", style=MaterialTheme.typography.labelMedium);
                        Text(
                            if(membership!=null && !membership.isNull("endsAt")) "${membership.optInt("daysRemaining")} days remaining" else "Membership active",
                            fontSize=30.sp, fontFamily=WebsiteDisplay
                        );
                        // Keeps the first ten characters of the membership end value, falling back
                        // to the subscription's period end and then to fixed text.
                        val endsAt = membership?.optString("endsAt")?.take(10)
                            ?: subscription?.optString("periodEnd")?.take(10)
                            ?: "your confirmed expiry"
                        Text("Access until $endsAt");
                        Text("Add a gift code below to extend your existing access.", fontSize=13.sp)
                    }
                }
            }
            Text("More AI study time, library materials alongside Boss AI, more downloads and longer conversation history.", color=MaterialTheme.colorScheme.onSurfaceVariant)
            // Input is capped at 32 characters, and every edit makes a new request key, so only a
            // resubmission of the unchanged code reuses its key.
            OutlinedTextField(giftCode,{giftCode=it.take(32);giftRequestId=UUID.randomUUID().toString()},modifier=Modifier.fillMaxWidth(),enabled=!busy,label={Text("Gift code")},singleLine=true)
            OutlinedButton(onClick={
                busy=true;error="";statusMessage=""
                scope.launch{
                    try {
                        val result: JSONObject = StudyApi.endpoint("/api/billing", JSONObject().put("action","redeem").put("code",giftCode.trim()).put("requestId",giftRequestId))
                        // A blank server message falls back to fixed text; clearing the code
                        // disables the button again, and the refresh reloads the summary.
                        statusMessage=result.optString("message").ifBlank{"Gift code applied."}
                        giftCode=""
                        refresh+=1
                    } catch(e:Exception){
                        if(e is CancellationException) throw e
                        error=e.message ?: "Gift code could not be redeemed."
                    } finally {
                        busy=false
                    }
                }
            }, enabled = !busy && giftCode.trim().startsWith("SYLLAGIFT-", ignoreCase=true)) { Text("Redeem gift code") }
            if (statusMessage.isNotBlank()) Text(statusMessage, color=MaterialTheme.colorScheme.primary)
            if(catalog?.optString("environment")=="sandbox") Text("Payment testing mode. Test purchases do not activate a live membership.", color=MaterialTheme.colorScheme.primary, fontSize=13.sp)
            Box{
                OutlinedButton(onClick={regionMenuOpen=true}, enabled = !busy) { Text(if(country.isBlank()) "Choose billing region" else "Billing region · ${Locale("",country).displayCountry}") }
                // Choosing a region clears agreement and makes a new checkout key, because the
                // price shown may change; the new country also re-runs the loading effect.
                DropdownMenu(expanded=regionMenuOpen,onDismissRequest={regionMenuOpen=false}){Locale.getISOCountries().sortedWith(CountryNameComparator()).forEach{code->DropdownMenuItem(text={Text(Locale("",code).displayCountry)},onClick={country=code;agreed=false;checkoutRequestId=UUID.randomUUID().toString();regionMenuOpen=false})}}
            }
            // Toggling the extension panel also resets agreement and the checkout key so a consent
            // given for another view is not carried over.
            if(hasAccess) OutlinedButton(onClick={showExtension=!showExtension;agreed=false;checkoutRequestId=UUID.randomUUID().toString()}){Text(if(showExtension)"Close extension options" else "Add more time")}
            if(!hasAccess||showExtension) {
             currentPlans?.let{p->(0 until p.length()).map{p.getJSONObject(it)}.forEach{plan->
                 val isSelected=selectedPlan==plan.optString("plan")
                 // Selecting a plan resets agreement and the checkout key, since consent covered
                 // the previously shown price.
                 OutlinedCard(onClick={selectedPlan=plan.getString("plan");agreed=false;checkoutRequestId=UUID.randomUUID().toString()},modifier=Modifier.fillMaxWidth(),shape=RoundedCornerShape(18.dp),colors=CardDefaults.outlinedCardColors(containerColor=if(isSelected) sage else MaterialTheme.colorScheme.surface)){Column(Modifier.padding(18.dp),verticalArrangement=Arrangement.spacedBy(6.dp)){
                     val label=plan.getString("plan").replaceFirstChar{it.uppercase()}
                     Text(label,fontSize=20.sp)
                     // Amounts arrive in minor units and are formatted by money; getInt and
                     // getString throw if a plan lacks them, which ends composition with an
                     // exception.
                     val charge=money(plan.getInt("amount"),plan.getString("currency"))
                     // An approximate price is shown only when both its amount and currency are
                     // present and non-null.
                     val approximate=if(!plan.isNull("approximateAmount")&&!plan.isNull("approximateCurrency")) money(plan.getInt("approximateAmount"),plan.getString("approximateCurrency")) else null
                     if(localDisplay&&approximate!=null){
                         Text("About $approximate")
                         Text("Checkout charge: $charge",fontSize=12.sp)
                     } else {
                         Text(charge)
                         if(approximate!=null) Text("About $approximate in your local currency",fontSize=12.sp)
                     }
                     Text(if(selectedPlan==plan.optString("plan"))"Selected" else "Choose this plan",fontSize=12.sp)
                 }}
             }}}
            if(hasAccess&&subscription!=null&&!subscription.isNull("cancelAt"))Text("Renewal is canceled. Access continues until the confirmed period end.")
            if(!hasAccess||showExtension){
                // The bonus wording is chosen only when firstRenewalBonusDays is exactly 7; a
                // missing summary or any other value selects the already-used wording.
                if(!hasAccess)Text(if(summary?.optInt("firstRenewalBonusDays",0)==7)"Pay when you subscribe. Seven extra days are added before your first renewal, once per account. Subsequent renewals follow the selected schedule." else "Pay when you subscribe. Your seven-day renewal extension has already been used; renewals follow the selected schedule.",fontSize=13.sp)
                if(catalog?.optBoolean("bankTransfer")==true) Row(verticalAlignment=Alignment.CenterVertically){
                    Switch(bankTransferOn,{bankTransferOn=it;agreed=false;checkoutRequestId=UUID.randomUUID().toString()},enabled=!busy)
                    Text("Pay by bank transfer")
                }
                // The transfer price for the selected plan is divided by 100.0, so 250000 is shown
                // as "NGN 2500.0".
                if(bankTransferOn)Text("NGN ${catalog?.optJSONObject("transferPrices")?.let{it.optInt(selectedPlan)/100.0}} today. Renew manually after the paid period. Access starts once Orvell confirms payment.")
                Text("Any applicable taxes and the final amount are shown at checkout before payment.",color=muted,fontSize=12.sp)
                Row(verticalAlignment=Alignment.CenterVertically){
                    Checkbox(agreed,{agreed=it},enabled=!busy)
                    // Consent text is checked in order: bank transfer first, then an existing
                    // membership, else recurring card payment.
                    Text(if(bankTransferOn)"I agree to the terms and the one-time bank-transfer payment. Renewal is manual." else if(hasAccess)"I agree to this one-time payment to extend my membership. My existing automatic renewal moves to the extended expiry." else "I agree to the terms and authorize automatic recurring card payments at the displayed price until I cancel.",fontSize=13.sp)
                }
                TextButton(onClick = { openUrl(context, "https://studyapp.example/terms") }) { Text("Terms") }
                Button(onClick={
                    busy=true;error=""
                    scope.launch{
                        try {
                            // Sends extend when the user already has access and subscribe
                            // otherwise; the request key stays the same until plan, region, method
                            // or panel changes, so retries reuse it.
                            val result: JSONObject = StudyApi.endpoint("/api/billing", JSONObject().put("action",if(hasAccess)"extend" else "subscribe").put("plan",selectedPlan).put("country",country).put("bankTransfer",bankTransferOn).put("requestId",checkoutRequestId))
                            // A missing checkoutId yields an empty string, which leaves polling
                            // off; otherwise returning to the screen triggers resume refreshes
                            // that poll up to ten times.
                            pendingCheckout=result.optString("checkoutId")
                            verificationAttempts=0
                            // openUrl throws for a non-HTTPS URL, and that message lands in error
                            // through the catch below.
                            openUrl(context,result.getString("url"))
                        } catch(e:Exception){
                            if(e is CancellationException) throw e
                            error=e.message ?: "Checkout could not be opened."
                        } finally {
                            busy=false
                        }
                    }
                },modifier=Modifier.fillMaxWidth().height(54.dp),enabled=!busy&&agreed&&selectedCatalogPlan?.optBoolean("ready")==true){Text(if(busy)"Opening checkout…" else if(selectedCatalogPlan?.optBoolean("ready")==true)(if(hasAccess)"Pay once · add more time" else "Subscribe to SyllaPlus") else "Checkout is being prepared")}
            }
            // Management is offered for any subscription whose providerId does not start with
            // "pass_".
            if(subscription!=null&&!subscription.optString("providerId").startsWith("pass_"))OutlinedButton(onClick={
                busy=true
                scope.launch{
                    try {
                        val result: JSONObject = StudyApi.endpoint("/api/billing", JSONObject().put("action","portal"))
                        openUrl(context,result.getString("url"))
                    } catch(e:Exception){
                        if(e is CancellationException) throw e
                        error=e.message ?: "Billing management could not be opened."
                    } finally {
                        busy=false
                    }
                }
            },modifier=Modifier.fillMaxWidth(),enabled=!busy){Text("Manage")}
            // Shown only while renewal is still active; once cancelAt is set, the notice above the
            // checkout section replaces it.
            if(hasAccess&&subscription!=null&&subscription.isNull("cancelAt"))TextButton(onClick={confirmCancel=true},enabled=!busy){Text("Cancel renewal")}
            Text("Membership updates automatically when you return from checkout.",color=muted,fontSize=12.sp)
            if(error.isNotBlank())Text(error,color=MaterialTheme.colorScheme.error)
        }
    }
    // Confirming closes the dialog before the request, then refreshes so cancelAt appears and the
    // cancel button disappears.
    if(confirmCancel) AlertDialog(onDismissRequest={confirmCancel=false},confirmButton={TextButton(onClick={
        confirmCancel=false
        busy=true
        scope.launch{
            try {
                StudyApi.endpoint("/api/billing", JSONObject().put("action","cancel"))
                refresh+=1
            } catch(e:Exception){
                if(e is CancellationException) throw e
                error=e.message ?: "Renewal could not be canceled."
            } finally {
                busy=false
            }
        }
    }){Text("Cancel renewal")}},dismissButton={TextButton(onClick={confirmCancel=false}){Text("Keep")}},title={Text("Cancel renewal?")},text={Text("Access continues until the confirmed period end.")})
}

// Only HTTPS URLs are opened in the browser.
internal fun openUrl(context: Context, url: String) {
    val uri = Uri.parse(url)
    // require throws IllegalArgumentException with this message, which callers display as their
    // error text.
    require(uri.scheme == "https") { "Secure checkout is unavailable." }
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
}

/**
 * Formats an amount in minor units: BigDecimal.valueOf(1999, 2) gives 19.99 for a two-digit
 * currency, while a zero-digit currency shows 1999 unchanged. The minimum of zero covers
 * currencies whose defaultFractionDigits is -1, and Currency.getInstance throws for an unknown
 * code. Digits come from the currency, and the symbol layout comes from the device's default
 * locale.
 */
private fun money(cents:Int,currencyCode:String):String {
    val currency=Currency.getInstance(currencyCode)
    val digits=currency.defaultFractionDigits.coerceAtLeast(0)
    return NumberFormat.getCurrencyInstance().apply{this.currency=currency;minimumFractionDigits=digits;maximumFractionDigits=digits}.format(BigDecimal.valueOf(cents.toLong(),digits))
}
