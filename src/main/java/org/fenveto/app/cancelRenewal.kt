/*
 * Sends a confirmed cancel action to the billing endpoint. On success it increments a refresh
 * counter so dependent state reloads, on failure it stores the error message, and it always clears
 * the busy flag.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun cancelRenewal(refresh: MutableIntState, error: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        StudyApi.endpoint("/api/billing", JSONObject().put("action", "cancel").put("confirmed", true))
        refresh.intValue++
    } catch (caught: Exception) {
        error.value = caught.message ?: "Renewal could not be canceled."
    } finally {
        busy.value = false
    }
}
