/*
 * Builds the Compose screen for uploading a PDF with a title, course, topic, institution and
 * category, and shows a confirmation once the upload has been checked. ShareMaterialScreen creates
 * the form state, the document picker and a coroutine scope, and hands them all to
 * UploadScreenContent, which draws either the form or the confirmation. The picker writes the
 * chosen URI into shared state. The submit button then reads that URI's bytes on the IO
 * dispatcher, passes them with the form values to submitSharedMaterial, and shows its returned
 * text as the success message. The shared uploading flag locks the form and the top bar's back
 * button for the whole attempt.
 */
package org.fenveto.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** "Share a material": the upload form, its PDF picker and the directories it offers. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareMaterialScreen(back: () -> Unit) {
    val context = LocalContext.current
    // The chosen document is kept as a URI string so rememberSaveable can restore it. It is parsed
    // back into a Uri only when the upload reads it.
    val selectedPdf = rememberSaveable { mutableStateOf<String?>(null) }
    // OpenDocument returns null when the user cancels the picker, so cancelling leaves any earlier
    // choice in place.
    val browse = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) selectedPdf.value = uri.toString()
    }
    // The uploading flag is created here rather than inside the content so the back button can
    // also read it. It uses plain remember, so unlike the text fields it starts again as false
    // after the activity is recreated.
    val uploading = remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Share a material") },
                navigationIcon = { IconButton(back, enabled = !uploading.value) { nativeIcon("arrow-left") } },
            )
        },
    ) { padding ->
        UploadScreenContent(
            onDone = back,
            browse = browse,
            titleState = rememberSaveable { mutableStateOf("") },
            courses = WebsiteDirectory.CourseOptions,
            courseState = rememberSaveable { mutableStateOf("") },
            topicState = rememberSaveable { mutableStateOf("") },
            institutions = WebsiteDirectory.InstitutionOptions,
            institutionState = rememberSaveable { mutableStateOf("") },
            scope = rememberCoroutineScope(),
            context = context,
            selectedPdfState = selectedPdf,
            categoryState = rememberSaveable { mutableStateOf("Lecture notes") },
            successState = remember { mutableStateOf<String?>(null) },
            uploadingState = uploading,
            errorState = remember { mutableStateOf<String?>(null) },
            padding = padding,
        )
    }
}

// Content of the upload screen: the form state is owned by the caller and passed in.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UploadScreenContent(
    onDone: () -> Unit,
    browse: ManagedActivityResultLauncher<Array<String>, Uri?>,
    titleState: MutableState<String>,
    courses: List<String>,
    courseState: MutableState<String>,
    topicState: MutableState<String>,
    institutions: List<String>,
    institutionState: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    selectedPdfState: MutableState<String?>,
    categoryState: MutableState<String>,
    successState: MutableState<String?>,
    uploadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    padding: PaddingValues
) {
    // Each var delegates to the caller's MutableState. Assigning one here updates that state and
    // recomposes both composables.
    var title by titleState
    var course by courseState
    var topic by topicState
    var institution by institutionState
    var selectedPdfUri by selectedPdfState
    var selectedCategory by categoryState
    var successMessage by successState
    var uploading by uploadingState
    var uploadError by errorState
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text("Someone needs what you know.", fontSize = 27.sp, lineHeight = 32.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Share notes, textbooks, worked solutions, summaries or lab manuals as a clear PDF. Verified contributions earn SyllaPoints.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            lineHeight = 22.sp,
        )
        // Once a success message is set, the whole form is replaced by the check icon, the message
        // and a Done button that runs onDone, which is the same back callback.
        if (successMessage != null) {
            Icon(Icons.Outlined.CheckCircle, null, Modifier.size(52.dp), MaterialTheme.colorScheme.primary)
            // The !! is needed because a delegated property gets no smart cast from the null check
            // above. The check has already ensured the value is present.
            Text(successMessage!!, lineHeight = 24.sp)
            Button(onClick = onDone, modifier = Modifier.fillMaxWidth().height(54.dp)) { Text("Done") }
        } else {
            // Passing only the PDF MIME type limits the system picker to PDF documents.
            OutlinedButton(
                onClick = { browse.launch(arrayOf("application/pdf")) },
                enabled = !uploading,
                modifier = Modifier.fillMaxWidth().height(74.dp),
                shape = RoundedCornerShape(18.dp),
            ) {
                Icon(Icons.Outlined.UploadFile, null)
                Spacer(Modifier.width(12.dp))
                // The label only shows whether a file is chosen, never its name.
                Text(if (selectedPdfUri == null) "Choose a PDF · up to 20 MB" else "PDF selected · tap to change")
            }
            // Input is cut to 180 characters on every change. For example, pasting 200 characters
            // keeps the first 180.
            OutlinedTextField(
                title,
                { title = it.take(180) },
                enabled = !uploading,
                label = { Text("Title") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
            )
            // The course value and its options come from WebsiteDirectory through the caller.
            // Submitting requires a non-blank course.
            DirectoryField(
                label = "Course",
                value = course,
                options = courses,
                enabled = !uploading,
                onValueChange = { course = it },
            )
            // The topic is capped at 30 characters on one line. It is the only text value the
            // submit button does not require.
            OutlinedTextField(
                topic,
                { topic = it.take(30) },
                enabled = !uploading,
                label = { Text("Topic") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
            // Like the course, the institution must be non-blank before submitting is allowed.
            DirectoryField(
                label = "Institution",
                value = institution,
                options = institutions,
                enabled = !uploading,
                onValueChange = { institution = it },
            )
            // The row scrolls sideways because the seven category chips are laid out in a single
            // line.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection compares strings. The caller's default, "Lecture notes", matches the
                // first entry, so one chip starts selected.
                listOf(
                    "Lecture notes",
                    "Past questions",
                    "Textbook / handout",
                    "Assignment / solution",
                    "Summary",
                    "Lab manual",
                    "Other",
                ).forEach { category ->
                    FilterChip(
                        selected = selectedCategory == category,
                        onClick = { selectedCategory = category },
                        label = { Text(category) },
                        enabled = !uploading,
                    )
                }
            }
            // The error text appears only while uploadError is non-null. Each new attempt clears
            // it before the read starts.
            uploadError?.let { error ->
                Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
            // The button is enabled only when nothing is uploading, a PDF is chosen, and the
            // title, course and institution are non-blank. The early return guards the null URI
            // case in the click handler.
            Button(
                onClick = {
                    val pdfUri = selectedPdfUri ?: return@Button
                    scope.launch {
                        // The flag is set as the coroutine starts. This disables every field,
                        // chip, the picker and the button, so no second upload can begin while
                        // this one runs.
                        uploading = true
                        uploadError = null
                        try {
                            // The blocking stream read runs on the IO dispatcher. The 20 * 1024 *
                            // 1024 limit is 20,971,520 bytes, matching the 20 MB in the picker
                            // label.
                            val bytes = withContext(Dispatchers.IO) {
                                // If openInputStream returns null, error() throws an
                                // IllegalStateException with a readable message, which the catch
                                // below shows to the user.
                                context.contentResolver.openInputStream(Uri.parse(pdfUri))
                                    ?.use { it.readBytesWithLimit(20 * 1024 * 1024) }
                                    ?: error("Could not read the selected PDF.")
                            }
                            // Setting successMessage (the audit's verdict) first swaps this whole
                            // branch for the confirmation view. The fields are then cleared for the
                            // next upload, but selectedCategory is kept as chosen.
                            successMessage = submitSharedMaterial(
                                title = title,
                                courseCode = course,
                                topic = topic,
                                institution = institution,
                                category = selectedCategory,
                                bytes = bytes,
                            )
                            // These fields are cleared only after submitSharedMaterial returns. If
                            // it throws, the entered values stay for a retry.
                            title = ""
                            course = ""
                            topic = ""
                            institution = ""
                            selectedPdfUri = null
                        } catch (error: Throwable) {
                            // A failure from reading, the size limit or the submission becomes the
                            // text shown above the button. The success message stays null, so the
                            // form remains visible.
                            uploadError = error.safeMessage()
                        } finally {
                            // Runs on success and on failure alike, so the form is unlocked again
                            // after every attempt.
                            uploading = false
                        }
                    }
                },
                enabled = !uploading && selectedPdfUri != null && title.isNotBlank() && course.isNotBlank() && institution.isNotBlank(),
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(18.dp),
            ) {
                // While uploading, a small spinner in the onPrimary color sits before the label
                // inside the button.
                if (uploading) {
                    CircularProgressIndicator(
                        Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                    Spacer(Modifier.width(10.dp))
                }
                Text(if (uploading) "Uploading and checking…" else "Share material")
            }
            // This note is shown only with the form. It disappears once the confirmation replaces
            // the form.
            Text(
                "Keep this screen open while your PDF uploads. Only share materials you have permission to distribute.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
    }
}
