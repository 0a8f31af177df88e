/*
 * Requests a billing-management link from the billing endpoint and opens it. A failed request or a
 * reply without a url becomes the error message, and the busy flag is cleared either way.
 */
package org.fenveto.app

import android.content.Context

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun openBillingManagement(context: Context, error: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        val response = StudyApi.endpoint("/api/billing", JSONObject().put("action", "manage"))
        openUrl(context, response.getString("url"))
    } catch (caught: Exception) {
        error.value = caught.message ?: "Billing management could not be opened."
    }  finally {
        busy.value = false
    }
}
