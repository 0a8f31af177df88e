/*
 * Redeems the trimmed gift code together with the current request id. On success it shows how many
 * days were added, clears the input, issues a new request id and bumps the refresh counter. On
 * failure it keeps the code and request id for a retry.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.UUID
import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun redeemGiftCode(
    giftCode: MutableState<String>,
    giftRequest: MutableState<String>,
    giftNotice: MutableState<String?>,
    refresh: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val response = StudyApi.endpoint (
            "/api/billing", JSONObject()
                .put("action", "redeem-gift")
                .put("code", giftCode.value.trim())
                .put("requestId", giftRequest.value),
        )
        val reward = response.getJSONObject("reward")
        // optInt gives 0 when the value is absent, so the notice then reads "0 days".
        val days = reward.optInt("value")
        giftNotice.value = "${days} days of SyllaPlus added."
        giftCode.value = ""
        // A new id is issued only after success, so a retry after a failure resends the same
        // requestId.
        giftRequest.value = UUID.randomUUID().toString()
        refresh.intValue++
    } catch (caught: Exception) {
        // Rethrown so coroutine cancellation propagates instead of showing up as an error.
        if (caught is CancellationException) throw caught
        error.value = caught.message ?: "Could not redeem your gift code."
    } finally {
        busy.value = false
    }
}
