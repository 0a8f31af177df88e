package org.fenveto.app

import org.json.JSONObject

/** Sends a theory answer (typed, with an optional photo of the working) for marking. */
internal suspend fun markStudyAnswer(item: JSONObject, answer: String, solution: SolutionPhoto?): JSONObject {
    // maxScore falls back to 10 when the item has no marks.
    val payload = JSONObject()
        .put("action", "grade-theory")
        .put("question", item.optString("question"))
        .put("modelAnswer", item.optString("modelAnswer"))
        .put("studentAnswer", answer)
        .put("maxScore", item.optInt("marks", 10))
    solution?.let { payload.put("imageBase64", it.base64) }
    return StudyApi.call(body = payload)
}
