package org.fenveto.app

import android.content.res.Resources
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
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
        sendProfile(username.value, name.value, course.value, school.value, level.value)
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

/** Saves the student's profile the way the backend stores it (`action: "profile"`); `me` reads it back. */
internal suspend fun sendProfile(username: String, fullName: String, course: String, institution: String, level: String) {
    // First parameter of call is left at its default
    StudyApi.call(
        body = JSONObject()
            .put("action", "profile")
            .put("username", username.trim())
            .put("full_name", fullName.trim())
            .put("course", course.trim())
            .put("institution", institution.trim())
            .put("level", level.trim())
    )
}

data class StudentAcademicProfile(val course: String, val institution: String)

/** The student's profile as `me` answers it; its `level` is the study tag. */
data class StudentProfile(val username: String, val name: String, val academic: StudentAcademicProfile, val studyTag: String) {
    /** The name shown to others: the profile's full name, where there is one. */
    val displayName: String? get() = name.ifBlank { null }

    companion object {
        /** None while the student has no username: the profile was never set up. */
        fun from(student: JSONObject): StudentProfile? = student.optString("username").takeIf { it.isNotBlank() }?.let {
            StudentProfile(
                it, student.optString("full_name"),
                StudentAcademicProfile(student.optString("course"), student.optString("institution")),
                student.optString("level"),
            )
        }
    }
}

data class ProfileUpdate(val username: String, val displayName: String, val academic: StudentAcademicProfile, val studyTag: String)

/** The signed-in student's profile, as the backend keeps it. */
class StudyHubViewModel : ViewModel() {
    var profile by mutableStateOf<StudentProfile?>(null)
        private set

    /** Reads the profile from `me`: none while the student has not set one up. */
    suspend fun loadProfile(): StudentProfile? =
        StudentProfile.from(StudyApi.call("me").getJSONObject("student")).also { profile = it }

    suspend fun updateProfile(update: ProfileUpdate) {
        sendProfile(update.username, update.displayName, update.academic.course, update.academic.institution, update.studyTag)
        loadProfile()
    }
}

/** A refusal to show: the service's message. */
fun interface ShownText {
    fun asString(resources: Resources): String
}

fun verificationError(e: Throwable): ShownText = ShownText { e.safeMessage() }
