/*
 * Sends a gift-cashout request with the chosen brand, amount and trimmed email, then marks it
 * submitted and refreshes the balance; any failure goes into error, and busy is cleared on every
 * path.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun requestGiftCashout(
    refreshBalance: () -> Unit,
    brand: MutableState<String>, amount: MutableIntState, email: MutableState<String>,
    submitted: MutableState<Boolean>, error: MutableState<String>, busy: MutableState<Boolean>,
) {
    try {
        StudyApi.call(body = JSONObject().put("action", "gift-cashout")
            .put("brand", brand.value).put("amount", amount.intValue)
            .put("email", email.value.trim()))
        // Set only once the call returns without throwing.
        submitted.value = true
        refreshBalance()
    } catch (e: Exception) {
        // Rethrown so coroutine cancellation propagates instead of showing as an error.
        if (e is CancellationException) throw e
        error.value = e.message ?: "Could not request the gift card."
    } finally { busy.value = false }
}
