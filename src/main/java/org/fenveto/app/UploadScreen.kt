/*
 * Builds a Compose upload screen that loads course and institution names from bundled JSON assets,
 * opens a system picker for PDFs or images, and lets the user pick a course, subject and
 * institution to pass to Data.uploadSpreadsheet. The picked document comes back through the
 * launcher callback into saveable state, and its read grant is kept beyond the current session.
 * The spreadsheet button starts a coroutine that sets uploadingSheet, calls the upload, then
 * records "success" or an "error:" message in sheetResult, which the status card above it renders.
 * The dropdown fields are read-only, so each value changes only when a menu item is chosen.
 */
package org.fenveto.app

import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadScreen(back: () -> Unit) {
    val context    = LocalContext.current
    // Coroutines started from this scope are cancelled when the screen leaves composition.
    val scope      = rememberCoroutineScope()
    // Values held by rememberSaveable survive rotation and activity recreation; the plain remember
    // values below reset to their initial values.
    var hasFile    by rememberSaveable { mutableStateOf("") }
    var fileName   by rememberSaveable { mutableStateOf("") }
    var subject    by rememberSaveable { mutableStateOf("") }
    var course     by rememberSaveable { mutableStateOf("") }
    var uploadType by rememberSaveable { mutableStateOf("Lecture notes") }
    var selectedUri by rememberSaveable { mutableStateOf<String?>(null) }

    var uploading by remember { mutableStateOf(false) }
    var uploadResult by remember { mutableStateOf<String?>(null) } // null=idle, "success"/"error:msg"
    var selectedName by rememberSaveable { mutableStateOf<String?>(null) }

    // Load course names from courses.json asset
    val courses = remember {
        // With no keys, remember reads the asset once each time the screen enters composition, on
        // the UI thread; a missing file or malformed JSON throws during composition.
        val json = context.assets.open("courses.json").bufferedReader().use { it.readText() }
        // courses.json must be a top-level array of strings, e.g. ["Math","Law"] becomes the list
        // Math, Law in file order.
        val arr = JSONArray(json)
        (0 until arr.length()).map { arr.getString(it) }
    }

    // Load institution names from institutions.json asset
    val institutions = remember {
        // Each entry of institutions.json must be an object with a "name" string; an entry lacking
        // it makes getString throw JSONException, and other fields are ignored.
        val json = context.assets.open("institutions.json").bufferedReader().use { it.readText() }
        val arr = JSONArray(json)
        (0 until arr.length()).map { arr.getJSONObject(it).getString("name") }
    }

    // The callback receives null when the user cancels the picker, which leaves any earlier
    // selection unchanged.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            // The Uri is kept as its string form; Uri.parse turns it back into a Uri.
            selectedUri = uri.toString()
            // Keep read access to the picked document; failures are ignored
            runCatching {
                // This throws SecurityException when the provider offers no persistable grant;
                // runCatching swallows it, so the selection still stands for the current session.
                context.contentResolver.takePersistableUriPermission(
                    uri, FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Upload", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = back, enabled = !uploading) {
                        // The back button is enabled only while uploading is false.
                        Text("←")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // File selector
            Button(
                onClick = { launcher.launch(arrayOf("application/pdf", "image/*")) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors()
            ) { Text("📎 Choose File") }

            // Success/error message
            if (uploadResult != null) {
                // Only the exact value "success" gets the primary colour; any other non-null value
                // is shown as an error.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (uploadResult == "success")
                            MaterialTheme.colorScheme.primaryContainer
                        else
                            MaterialTheme.colorScheme.errorContainer
                    )
                ) {
                    // removePrefix strips the marker, e.g. "error:Timeout" is shown as "❌
                    // Timeout"; the !! relies on the enclosing null check, because a delegated
                    // property cannot be smart-cast.
                    Text(
                        text = if (uploadResult == "success")
                            "✅ Uploaded successfully! It will appear in Discover once reviewed."
                        else
                            "❌ ${uploadResult!!.removePrefix("error:")}",
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // Spreadsheet selection
            var sheetSubject by rememberSaveable { mutableStateOf("") }
            // Although declared inside the Column content, these states are remembered by their
            // position in composition, so they persist across recompositions; selections also
            // survive rotation, while the expanded flags and the result reset.
            var sheetInstitution by rememberSaveable { mutableStateOf("") }
            var sheetCourse by rememberSaveable { mutableStateOf("") }
            var sheetSubjExp by remember { mutableStateOf(false) }
            var sheetInstExp by remember { mutableStateOf(false) }
            var sheetCourseExp by remember { mutableStateOf(false) }
            var uploadingSheet by remember { mutableStateOf(false) }
            var sheetResult by remember { mutableStateOf<String?>(null) }

            // Course selection (dropdown)
            ExposedDropdownMenuBox(expanded = sheetCourseExp, onExpandedChange = { sheetCourseExp = it }) {
                // onValueChange ignores typing, so the field's value changes only through the menu
                // items; menuAnchor places the menu under this field.
                OutlinedTextField(
                    value = sheetCourse, onValueChange = {}, readOnly = true,
                    label = { Text("Course") }, modifier = Modifier.menuAnchor().fillMaxWidth(),
                    trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) }, singleLine = true
                )
                ExposedDropdownMenu(sheetCourseExp, { sheetCourseExp = false }) {
                    // Picking an item stores it and closes the menu in one click.
                    courses.forEach { c -> DropdownMenuItem(text = { Text(c) }, onClick = { sheetCourse = c; sheetCourseExp = false }) }
                }
            }

            // Subject selection (dropdown)
            ExposedDropdownMenuBox(expanded = sheetSubjExp, onExpandedChange = { sheetSubjExp = it }) {
                OutlinedTextField(
                    value = sheetSubject, onValueChange = {}, readOnly = true,
                    label = { Text("Subject") }, modifier = Modifier.menuAnchor().fillMaxWidth(),
                    trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) }, singleLine = true
                )
                ExposedDropdownMenu(sheetSubjExp, { sheetSubjExp = false }) {
                    // The subject menu works the same way, listing SUBJECTS_LIST in its own order.
                    SUBJECTS_LIST.forEach { s -> DropdownMenuItem(text = { Text(s) }, onClick = { sheetSubject = s; sheetSubjExp = false }) }
                }
            }

            // Institution selection (dropdown)
            ExposedDropdownMenuBox(expanded = sheetInstExp, onExpandedChange = { sheetInstExp = it }) {
                OutlinedTextField(
                    value = sheetInstitution, onValueChange = {}, readOnly = true,
                    label = { Text("Institution") }, modifier = Modifier.menuAnchor().fillMaxWidth(),
                    trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) }, singleLine = true
                )
                ExposedDropdownMenu(sheetInstExp, { sheetInstExp = false }) {
                    // The institution choice is optional: the upload button does not check it, so
                    // a blank string may be sent.
                    institutions.forEach { inst -> DropdownMenuItem(text = { Text(inst) }, onClick = { sheetInstitution = inst; sheetInstExp = false }) }
                }
            }

            // sheetResult uses the same encoding as uploadResult: null hides the card, "success"
            // or "error:message".
            if (sheetResult != null) {
                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(
                    containerColor = if (sheetResult == "success") MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.errorContainer)) {
                    Text(if (sheetResult == "success") "✅ Spreadsheet cached successfully!" else "❌ ${sheetResult!!.removePrefix("error:")}",
                        modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
                }
            }

            // The button is enabled only when course and subject are both non-blank and no upload
            // is running, e.g. course "Law" with an empty subject keeps it disabled.
            Button(
                onClick = {
                    val cx = context.applicationContext
                    scope.launch {
                        // Clearing the old result hides the previous card during the new attempt,
                        // and setting the flag disables the button so a second tap cannot start a
                        // parallel upload.
                        uploadingSheet = true; sheetResult = null
                        try {
                            // The result is "success" only if this call returns normally; any
                            // exception it throws becomes an error message instead.
                            Data.uploadSpreadsheet(cx, sheetSubject, sheetInstitution, sheetCourse)
                            sheetResult = "success"
                        } catch (e: Exception) { sheetResult = "error:${e.message?.take(50) ?: "Upload failed"}" }
                        // This runs after either branch, so the button becomes enabled again and
                        // its label switches back from the progress indicator.
                        uploadingSheet = false
                    }
                },
                enabled = sheetCourse.isNotBlank() && sheetSubject.isNotBlank() && !uploadingSheet,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
            ) { if (uploadingSheet) { CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary); Spacer(Modifier.width(8.dp)); Text("Uploading...") } else { Text("📋 Upload Spreadsheet") } }
        }
    }
}
