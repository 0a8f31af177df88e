package org.fenveto.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun gradeTheory(item: JSONObject, answer: MutableState<String>, solution: MutableState<SolutionPhoto?>, result: MutableState<JSONObject?>, error: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        // maxScore falls back to 10 when the item has no marks.
        val payload = JSONObject()
            .put("action", "grade-theory")
            .put("question", item.optString("question"))
            .put("modelAnswer", item.optString("modelAnswer"))
            .put("studentAnswer", answer.value)
            .put("maxScore", item.optInt("marks", 10))
        solution.value?.let { payload.put("imageBase64", it.base64) }
        // A reply that is not a JSONObject throws here and is reported through error.
        result.value = StudyApi.call(body = payload) as JSONObject
    } catch (e: Exception) {
        error.value = e.message ?: "Your answer could not be marked."
    } finally {
        // Runs on success and failure alike, so busy is always cleared.
        busy.value = false
    }
}
