package org.fenveto.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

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

        result.value = auditVerdict(StudyApi.upload(context, uri, fields))
    } catch (e: Exception) {
        // Falls back to fixed text when the exception has no message.
        error.value = e.message ?: "Upload failed. Please retry."
    } finally {
        // Clears busy on every outcome.
        busy.value = false
    }
}

/** What the upload's audit said: verified, rejected with its notes, or (no verdict yet) waiting. */
internal fun auditVerdict(data: JSONObject): String {
    val audit = data.optJSONObject("auditResult")
    // A missing auditResult or any other status shows the pending-review message.
    return when (audit?.optString("status")) {
        "verified" -> "Your material has been verified and added to the library."
        "rejected" -> "This material was not approved. ${audit!!.optString("notes")}"
        else -> "Uploaded. Automated checks and verified helpers will review it; SyllaPoints appear after approval."
    }
}

/**
 * The "Share material" form's upload: the PDF read on the device goes to `/api/upload` with its
 * fields; answers the audit's verdict. The course picked from the directory goes as `course`, the
 * topic as `courseCode`.
 */
internal suspend fun submitSharedMaterial(
    title: String,
    courseCode: String,
    topic: String,
    institution: String,
    category: String,
    bytes: ByteArray,
): String = auditVerdict(
    StudyApi.upload(
        mapOf(
            "title" to title.trim(),
            "course" to courseCode.trim(),
            "courseCode" to topic.trim(),
            "institution" to institution.trim(),
            "materialType" to category,
        ),
    ) { bytes }
)

/** What the syllabus directories offer: course and institution names. */
data class SyllabusDirectories(val courses: List<String>, val institutions: List<String>)

/** The app's data store, handed to the syllabus upload screen. */
class FenvetoRepository

/** The app's settings, handed to the syllabus upload screen. */
class FenvetoSettings

/**
 * The syllabus upload: each picked file goes to `/api/upload` under the course code, titled by the
 * description. Answers the message to show (the last verdict, or the failure) and the busy flag.
 */
internal suspend fun uploadSubmit(
    context: Context,
    courseCode: String,
    files: MutableState<List<Uri>>,
    description: String,
    message: String?,
    busy: Boolean,
): Pair<String?, Boolean> = try {
    val fields = mapOf("title" to description.trim(), "courseCode" to courseCode.trim())
    (files.value.map { auditVerdict(StudyApi.upload(context, it, fields)) }.lastOrNull() ?: message) to false
} catch (e: Exception) {
    if (e is CancellationException) throw e
    e.safeMessage() to false
}

/** Subjects the spreadsheet form offers. */
val SUBJECTS_LIST = listOf(
    "Biology", "Chemistry", "Computer Science", "Economics", "English", "Geography", "History",
    "Mathematics", "Physics", "Psychology",
)

object Data {
    /** Keeps the spreadsheet selection (subject, institution, course) as a CSV row in the cache. */
    suspend fun uploadSpreadsheet(context: Context, subject: String, institution: String, course: String) = withContext(Dispatchers.IO) {
        val row = listOf(subject, institution, course).joinToString(",") { "\"" + it.replace("\"", "\"\"") + "\"" }
        File(context.cacheDir, "spreadsheet.csv").appendText(row + "\n")
    }
}
