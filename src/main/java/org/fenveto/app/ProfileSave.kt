package org.fenveto.app

import org.json.JSONObject

internal suspend fun saveProfile(
    saved: () -> Unit,
    username: androidx.compose.runtime.MutableState<String>,
    name: androidx.compose.runtime.MutableState<String>,
    course: androidx.compose.runtime.MutableState<String>,
    school: androidx.compose.runtime.MutableState<String>,
    level: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        // First parameter of call is left at its default
        StudyApi.call(
            body = JSONObject()
                .put("action", "profile")
                .put("username", username.value.trim())
                .put("full_name", name.value.trim())
                .put("course", course.value.trim())
                .put("institution", school.value.trim())
                .put("level", level.value.trim())
        )
        // Reached only when the call returns without throwing.
        saved()
    } catch (e: Exception) {
        // Cancellation is rethrown so a cancelled coroutine stops instead of showing as a profile
        // error.
        if (e is kotlinx.coroutines.CancellationException) throw e
        error.value = e.message
    } finally {
        // Runs on success, failure and cancellation, so busy never stays set.
        busy.value = false
    }
}
