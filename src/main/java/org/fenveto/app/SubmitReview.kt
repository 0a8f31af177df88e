/*
 * Posts a material's rating and trimmed review through StudyApi, then calls onSaved on success or
 * onError with the message or a fallback. onSavingChange(false) runs either way to clear the
 * caller's saving state.
 */
package org.fenveto.app

import org.json.JSONObject

internal suspend fun submitReview(
    material: Material,
    rating: Int,
    reviewText: String,
    onSaved: () -> Unit,
    onSavingChange: (Boolean) -> Unit,
    onError: (String) -> Unit,
) {
    try {
        StudyApi.call(
            body = JSONObject()
                .put("action", "review")
                .put("materialId", material.id)
                .put("rating", rating)
                .put("review", reviewText.trim()),
        )
        onSaved()
    } catch (problem: Exception) {
        onError(problem.message ?: "Your review could not be saved.")
    } finally {
        onSavingChange(false)
    }
}
