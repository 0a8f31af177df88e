package org.fenveto.app

import android.content.Context
import android.net.Uri

internal suspend fun uploadMaterial(
    context: Context,
    selected: androidx.compose.runtime.MutableState<String?>,
    title: androidx.compose.runtime.MutableState<String>,
    course: androidx.compose.runtime.MutableState<String>,
    code: androidx.compose.runtime.MutableState<String>,
    school: androidx.compose.runtime.MutableState<String>,
    type: androidx.compose.runtime.MutableState<String>,
    result: androidx.compose.runtime.MutableState<String?>,
    error: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        // A null selection throws here and is reported through the catch below like any other
        // upload failure.
        val uri = Uri.parse(selected.value!!)
        val fields = mapOf(
            "title" to title.value.trim(),
            "course" to course.value.trim(),
            "courseCode" to code.value.trim(),
            "institution" to school.value.trim(),
            "materialType" to type.value
        )

        val data = StudyApi.upload(context, uri, fields)
        val audit = data.optJSONObject("auditResult")
        // A missing auditResult or any other status shows the pending-review message.
        result.value = when (audit?.optString("status")) {
            "verified" -> "Your material has been verified and added to the library."
            "rejected" -> "This material was not approved. ${audit!!.optString("notes")}"
            else -> "Your material was uploaded and is waiting for review."
        }
    } catch (e: Exception) {
        // Falls back to fixed text when the exception has no message.
        error.value = e.message ?: "Upload failed. Please retry."
    } finally {
        // Clears busy on every outcome.
        busy.value = false
    }
}
