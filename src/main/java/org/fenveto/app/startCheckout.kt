/*
 * Starts a checkout for the selected plan, country and payment method. The returned id is recorded
 * as the pending checkout, verification attempts are reset, and the payment page is opened. Errors
 * land in the error state, and busy is cleared in every case.
 */
package org.fenveto.app

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

/**
 * Sends the checkout request. Both consent flags are always sent as true, and a reply without an
 * id or url surfaces as an error.
 */
internal suspend fun startCheckout(
    hasSubscription: Boolean,
    checkoutId: MutableState<String?>,
    country: MutableState<String>,
    bankTransfer: MutableState<Boolean>,
    selected: MutableState<String>,
    pendingCheckout: MutableState<String>,
    verificationAttempts: MutableIntState,
    context: Context,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val response = StudyApi.endpoint (
            "/api/billing", JSONObject()
                .put("action", "checkout")
                .put("extension", hasSubscription)
                .put("id", checkoutId.value)
                .put("country", country.value)
                .put("method", if (bankTransfer.value) "bank_transfer" else "card")
                .put("plan", selected.value)
                .put("acceptedTerms", true)
                .put("recurringConsent", true),
        )
        // Recorded before the page opens, so the pending id survives even if openUrl throws.
        pendingCheckout.value = response.getString("id")
        // Each new pending checkout starts verification from zero attempts.
        verificationAttempts.intValue = 0
        openUrl(context, response.getString("url"))
    } catch (caught: Exception) {
        error.value = caught.message ?: "Checkout could not be opened."
    } finally {
        busy.value = false
    }
}
