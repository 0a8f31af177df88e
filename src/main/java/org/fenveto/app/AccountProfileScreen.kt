/*
 * Collects and saves a student's profile on a dark-themed screen. With no existing profile it runs
 * as a two-step wizard; otherwise it is a single editable page. Both entry points feed
 * ProfileScreen. The setup variant passes the view model's current profile and offers no way out,
 * while the account variant waits for loadProfile to finish before composing the form, so the
 * fields start from freshly loaded data. ProfileScreen keeps the fields, wizard step, saving flag
 * and error text in remembered Compose state, checks them locally, and on submit sends one
 * ProfileUpdate through updateProfile before calling onFinished.
 */
package org.fenveto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Entry point for first-time setup: canClose is false and onBack does nothing, so the screen can
 * only be left through a successful save, though with a null profile the wizard's back arrow still
 * moves between pages.
 */
@Composable
fun ProfileSetupScreen(viewModel: StudyHubViewModel, onFinished: () -> Unit) {
    ProfileScreen(
        viewModel = viewModel,
        initial = viewModel.profile,
        onFinished = onFinished,
        onBack = {},
        canClose = false,
    )
}

/** "Your account": the profile read from `me` first, then edited (the setup wizard while there is none). */
@Composable
fun AccountProfileScreen(viewModel: StudyHubViewModel, back: () -> Unit) {
    // Holds the form back until the load attempt ends, because ProfileScreen reads its initial
    // values only once, when its state is first remembered.
    var loaded by remember { mutableStateOf(false) }
    LaunchedEffect(viewModel) {
        // A failed load is swallowed, so the form still appears with whatever profile the view
        // model already holds; if that is null, the user gets the setup wizard here too.
        runCatching { viewModel.loadProfile() }
        loaded = true
    }
    if (loaded) ProfileScreen(viewModel, viewModel.profile, onFinished = back, onBack = back)
}

/**
 * Renders the form: initial decides the layout and seeds the fields, and onFinished runs only
 * after updateProfile returns without throwing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    viewModel: StudyHubViewModel,
    initial: StudentProfile?,
    onFinished: () -> Unit,
    onBack: () -> Unit,
    canClose: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    // Each remember has no key, so these values come from initial on first composition only, and a
    // later change to initial does not refill the fields. The display name falls back to name,
    // then to an empty string.
    val username =
        remember {
            mutableStateOf(initial?.username ?: "")
        }
    val displayName =
        remember {
            mutableStateOf(initial?.displayName ?: initial?.name.orEmpty())
        }
    val course =
        remember {
            mutableStateOf(initial?.academic?.course.orEmpty())
        }
    val institution =
        remember {
            mutableStateOf(
                initial?.academic?.institution.orEmpty(),
            )
        }
    val tag =
        remember {
            mutableStateOf(
                initial?.studyTag.orEmpty(),
            )
        }
    // Wizard page index, 0 for identity and 1 for studies; it has no effect in single-page mode.
    val step =
        remember {
            mutableIntStateOf(
                0,
            )
        }
    // True while an update is in flight; it disables the submit button and the course, institution
    // and tag fields.
    val saving =
        remember {
            mutableStateOf(
                false,
            )
        }
    val error: MutableState<String?> =
        remember {
            mutableStateOf(
                null,
            )
        }
    // Recomputed on every recomposition from initial, unlike the field values above.
    val multiStep = initial == null

    // A dark screen: its fields, texts and brand mark take the dark scheme whatever the app's.
    MaterialTheme(darkColors, typography = MaterialTheme.typography) {
    // The title is empty in the wizard, and the back arrow shows only on wizard page 1 or, in
    // single-page mode, when canClose is true.
    Scaffold(
        containerColor = ink,
        contentColor = paper,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (multiStep) {
                            ""
                        } else {
                            "Profile"
                        },
                    )
                },
                navigationIcon = {
                    if ((multiStep && step.value > 0) || (!multiStep && canClose)) {
                        IconButton(
                            // Steps back through the wizard first, then leaves the screen
                            onClick = {
                                if (multiStep && step.value > 0) {
                                    step.value -= 1
                                } else {
                                    onBack()
                                }
                            },
                        ) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                "Back",
                            )
                        }
                    }
                },
                colors =
                    androidx.compose.material3.TopAppBarDefaults.topAppBarColors(
                        containerColor = ink,
                    ),
            )
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            BrandWordmark()
            Text(
                if (multiStep) {
                    "Make this space yours."
                } else {
                    "A little about you."
                },
                fontSize = 32.sp,
                fontFamily = WebsiteDisplay,
            )
            if (multiStep) {
                // For step 0 this reads "1 of 2 · Your identity" and the bar shows (0 + 1) / 2 =
                // 0.5; step 1 gives "2 of 2" and a full bar.
                Text(
                    "${step.value + 1} of 2 · ${
                        if (step.value == 0) {
                            "Your identity"
                        } else {
                            "Your studies"
                        }
                    }",
                    color = muted,
                )
                LinearProgressIndicator(
                    progress = { (step.value + 1) / 2f },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            if (!multiStep || step.value == 0) {
                // Input is filtered as it is typed to letters, digits and underscores, and cut to
                // 30 characters. isLetterOrDigit also passes non-ASCII letters such as é, which
                // the submit regex then rejects, so the buttons stay disabled. These two fields
                // have no enabled flag, so they stay editable while saving.
                OutlinedTextField(
                    username.value,
                    { username.value = it.filter { c -> c.isLetterOrDigit() || c == '_' }.take(30) },
                    label = { Text("Username") },
                    supportingText = {
                        Text(
                            "3–30 characters. Letters, numbers and underscores.",
                        )
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    displayName.value,
                    { displayName.value = it.take(100) },
                    label = { Text("Display name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // In single-page mode both groups show at once, so every field is on one page.
            if (!multiStep || step.value == 1) {
                Text(
                    "We'll use these details to help you find relevant course materials.",
                    color = muted,
                )
                // The chosen value replaces course outright; trimming happens only in the checks
                // and at submit.
                DirectoryField(
                    label = "Course",
                    value = course.value,
                    options = WebsiteDirectory.CourseOptions,
                    enabled = !saving.value,
                ) { course.value = it }
                DirectoryField(
                    label = "Institution",
                    value = institution.value,
                    options = WebsiteDirectory.InstitutionOptions,
                    enabled = !saving.value,
                ) { institution.value = it }
                OutlinedTextField(
                    tag.value,
                    { tag.value = it.take(30) },
                    label = { Text("Tag") },
                    singleLine = true,
                    enabled = !saving.value,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Shows the last save failure until the next submit clears it.
            error.value?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (multiStep && step.value == 0) {
                // Continue needs a display name of at least 2 characters after trimming and a
                // username of 3 to 30 ASCII letters, digits or underscores; for example, a
                // username "ab" or a display name " a " keeps it disabled.
                Button(
                    onClick = { step.value = 1 },
                    enabled =
                        displayName.value.trim().length >= 2 &&
                            username
                                .value
                                .matches(
                                    Regex("[A-Za-z0-9_]{3,30}"),
                                ),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 54.dp),
                ) { Text("Continue") }
            } else {
                // Re-checks the identity fields as well, because on page 1 they are hidden but may
                // have been edited after going back. Course and institution must also have at
                // least 2 characters after trimming, so "  x " fails.
                val canSubmit =
                    !saving.value &&
                        username.value.matches(Regex("[A-Za-z0-9_]{3,30}")) &&
                        displayName.value.trim().length >= 2 &&
                        course.value.trim().length >= 2 &&
                        institution.value.trim().length >= 2
                Button(
                    onClick = {
                        scope.launch {
                            // Clears the old error before the call so a stale message does not sit
                            // beside the spinner.
                            saving.value = true
                            error.value = null
                            runCatching {
                                // Course and institution are sent trimmed; username, display name
                                // and tag are sent as typed.
                                viewModel.updateProfile(
                                    ProfileUpdate(
                                        username = username.value,
                                        displayName = displayName.value,
                                        academic =
                                            StudentAcademicProfile(
                                                course = course.value.trim(),
                                                institution =
                                                    institution.value
                                                        .trim(),
                                            ),
                                        studyTag = tag.value,
                                    ),
                                )
                            }.onSuccess {
                                onFinished()
                            }.onFailure {
                                // Uses the exception's message when it has one, otherwise a fixed
                                // fallback.
                                error.value = it.message ?: "Could not save profile."
                            }
                            // Runs after either outcome and re-enables the form; on success this
                            // happens after onFinished has already been called.
                            saving.value = false
                        }
                    },
                    enabled = canSubmit,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 54.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            if (multiStep) {
                                "Let's go"
                            } else {
                                "Save"
                            },
                        )
                        // A small spinner beside the label marks the save in progress.
                        if (saving.value) {
                            Spacer(Modifier.width(8.dp))
                            CircularProgressIndicator(
                                Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                            )
                        }
                    }
                }
            }
        }
    }
}
}
