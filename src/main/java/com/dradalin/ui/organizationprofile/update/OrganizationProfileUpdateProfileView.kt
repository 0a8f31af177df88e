/*
 * Shows an edit form for the organization's name and slug, with Save running the update through an
 * `OrganizationTaskViewModel`. The fields hold local, saveable copies seeded from `organization`.
 * The task's `running` flag drives the button's spinner, and its errors go to the same snackbar
 * host the scaffold shows. `onBack` is passed as the completion callback of the task's `run`, so
 * the screen leaves after the update call.
 */
package com.dradalin.ui.organizationprofile.update

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dradalin.api.organizations.Organization
import com.dradalin.api.organizations.update
import com.dradalin.ui.R
import com.dradalin.ui.core.button.standard.ClerkButton
import com.dradalin.ui.core.input.ClerkTextField
import com.dradalin.ui.core.scaffold.ClerkThemedAuthScaffold
import com.dradalin.ui.organizationprofile.ErrorsIn
import com.dradalin.ui.organizationprofile.OrganizationTaskViewModel

/** Renames the organization (name and slug); once saved it goes back ([onBack]). */
@Composable
fun OrganizationProfileUpdateProfileView(organization: Organization, onBack: () -> Unit) {
    // The key gives this screen its own task instance in the owner's ViewModel store, apart from
    // other `OrganizationTaskViewModel`s that use different keys.
    val task = viewModel(key = "update") { OrganizationTaskViewModel() }
    val running by task.running.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // The fields are seeded once and survive configuration changes, so a later change to
    // `organization` does not overwrite what the user typed.
    var name by rememberSaveable { mutableStateOf(organization.name) }
    // A missing slug shows as an empty field, and the change check below compares against that
    // same empty string.
    var slug by rememberSaveable { mutableStateOf(organization.slug.orEmpty()) }
    task.ErrorsIn(snackbar)
    ClerkThemedAuthScaffold(title = stringResource(R.string.update_profile), snackbarHostState = snackbar, onBack = onBack) {
        ClerkTextField(value = name, onValueChange = { name = it }, label = stringResource(R.string.organization_name), modifier = Modifier.fillMaxWidth())
        ClerkTextField(value = slug, onValueChange = { slug = it }, label = stringResource(R.string.organization_slug), modifier = Modifier.fillMaxWidth())
        // Both values are trimmed, and a blank slug is sent as null. Save is disabled while the
        // name is blank or nothing has changed. For example, with slug null and an untouched form,
        // both fields equal the originals, so the button stays off.
        ClerkButton(
            text = stringResource(R.string.save),
            onClick = { task.run({ organization.update(name.trim(), slug.trim().ifEmpty { null }) }) { onBack() } },
            isEnabled = name.isNotBlank() && (name != organization.name || slug != organization.slug.orEmpty()),
            isLoading = running,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
