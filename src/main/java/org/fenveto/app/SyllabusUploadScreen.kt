/*
 * Builds a syllabus upload form in Jetpack Compose, a text field that suggests entries, and the
 * option lists those suggestions come from. UploadScreen keeps each form value in remembered
 * state. submit marks the screen busy, runs uploadSubmit in a coroutine scoped to the composition,
 * and writes the results back. WebsiteDirectory reads its lists from JSON assets once, on first
 * use.
 */
package org.fenveto.app

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray

@Composable
fun UploadScreen(
    onBack: () -> Unit,
    repository: FenvetoRepository,
    settings: FenvetoSettings
) {
    // The launched upload receives the application context rather than the activity's.
    val context: Context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    var courseCode by remember { mutableStateOf("") }
    var semester by remember { mutableStateOf("") }
    var professor by remember { mutableStateOf("") }
    var department by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // These are kept as State holders rather than delegated vars, so the holder itself can be
    // passed on, as files is to uploadSubmit.
    val directories = remember { mutableStateOf(SyllabusDirectories(emptyList(), emptyList())) }
    val files = remember { mutableStateOf<List<Uri>>(emptyList()) }

    // Click handler that puts the chosen option into the field.
    fun pick(option: String): () -> Unit = { semester = option }

    fun submit() {
        busy = true
        message = null
        scope.launch {
            // message and busy are already null and true when passed here. The returned pair
            // supplies the new message first and the new busy flag second.
            val result = uploadSubmit(context, courseCode, files, description, message, busy)
            message = result.first
            busy = result.second
        }
    }
}

// Text field that, once two characters are typed, offers up to four matching entries.
@Composable
fun DirectoryField(label: String, value: String, options: List<String>, enabled: Boolean, onValueChange: (String) -> Unit) {
    // This becomes true on every edit and false once an option is picked, so suggestions stay
    // hidden after a pick until the user types again.
    var open by remember { mutableStateOf(false) }
    Column {
        OutlinedTextField(
            value = value,
            onValueChange = { onValueChange(it.take(180)); open = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text(label) },
            singleLine = true,
            shape = RoundedCornerShape(16.dp)
        )
        if (open && value.length >= 2) {
            // Matching is a case-insensitive substring test that stops after four hits, so typing
            // "ma" shows at most the first four options containing it, in list order.
            options
                .asSequence()
                .filter { it.contains(value, ignoreCase = true) }
                .take(4)
                .forEach { option ->
                    TextButton(
                        onClick = { onValueChange(option); open = false },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(option, modifier = Modifier.fillMaxWidth(), fontSize = 12.sp)
                    }
                }
        }
    }
}

/** The course and institution names the forms offer: the app's assets courses.json and institutions.json. */
object WebsiteDirectory {
    /**
     * Each list is parsed on first access and then cached. courses.json must be an array of
     * strings, and institutions.json an array of objects with a "name" string, or org.json throws.
     */
    val CourseOptions: List<String> by lazy {
        val arr = JSONArray(FenvetoApp.get().assets.open("courses.json").bufferedReader().use { it.readText() })
        (0 until arr.length()).map { arr.getString(it) }
    }
    val InstitutionOptions: List<String> by lazy {
        val arr = JSONArray(FenvetoApp.get().assets.open("institutions.json").bufferedReader().use { it.readText() })
        (0 until arr.length()).map { arr.getJSONObject(it).getString("name") }
    }
}
