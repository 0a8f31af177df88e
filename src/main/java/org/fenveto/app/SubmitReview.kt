package org.fenveto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun submitReview(
    material: Material,
    ratingDelegate: MutableIntState,
    reviewDelegate: MutableState<String>,
    reloadDelegate: MutableIntState,
    errorDelegate: MutableState<String>,
    savingDelegate: MutableState<Boolean>,
) {
    try {
        StudyApi.call(
            body = JSONObject()
                .put("action", "review")
                .put("materialId", material.id)
                .put("rating", ratingDelegate.intValue)
                .put("review", reviewDelegate.value.trim()),
        )
        // The reload counter is bumped only after the call succeeds, so a failed save never
        // triggers a refresh.
        reloadDelegate.intValue += 1
    } catch (problem: Exception) {
        errorDelegate.value = problem.message ?: "Your review could not be saved."
    } finally {
        // Runs on success and failure alike, so the saving flag never stays set.
        savingDelegate.value = false
    }
}
