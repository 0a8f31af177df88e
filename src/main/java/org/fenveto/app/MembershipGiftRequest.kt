package org.fenveto.app

import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun requestMembershipGift(
    days: Int, refreshBalance: () -> Unit, giftRequestId: MutableState<String>,
    giftResult: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>,
) {
    try {
        // After a failure the same requestId is sent again, because it is replaced only on
        // success.
        val response = StudyApi.call(body = JSONObject()
            .put("action", "membership-gift").put("requestId", giftRequestId.value).put("days", days))
        // A missing gift throws here and ends up in error.
        val gift = response.getJSONObject("gift")
        giftResult.value = "${gift.optString("code")}\nDelivered to your Peers inbox."
        // A fresh id so the next gift request is not treated as a repeat of this one
        giftRequestId.value = UUID.randomUUID().toString()
        refreshBalance()
    } catch (e: Exception) {
        // Rethrow cancellation so the coroutine stops instead of reporting a failed gift.
        if (e is CancellationException) throw e
        error.value = e.message ?: "Could not issue your gift."
    } finally { busy.value = false }
}
