/*
 * Serves both leaving and deleting an organization from one screen. The action picks the texts,
 * whether a name must be typed, which service call runs and what enables the button. The call runs
 * through a task view model whose running state drives the button's spinner and whose failures
 * reach this screen's snackbar.
 */
package com.dradalin.ui.organizationprofile.actions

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
import com.dradalin.api.Clerk
import com.dradalin.api.organizations.Organization
import com.dradalin.api.organizations.OrganizationMembership
import com.dradalin.api.organizations.destroy
import com.dradalin.ui.R
import com.dradalin.ui.core.button.standard.ClerkButton
import com.dradalin.ui.core.button.standard.ClerkButtonConfiguration
import com.dradalin.ui.core.input.ClerkTextField
import com.dradalin.ui.core.scaffold.ClerkThemedAuthScaffold
import com.dradalin.ui.organizationprofile.ErrorsIn
import com.dradalin.ui.organizationprofile.OrganizationTaskViewModel

/** What the confirmation screen does once confirmed. */
enum class OrganizationProfileConfirmationAction { LeaveOrganization, DeleteOrganization }

/**
 * Asks before leaving or deleting the organization (deleting wants its name typed). Once the
 * service has done it the session is read again (the organization is no longer active) and the
 * profile flow ends through [onComplete].
 */
@Composable
fun OrganizationProfileActionConfirmationView(
    action: OrganizationProfileConfirmationAction,
    organization: Organization,
    membership: OrganizationMembership?,
    onBack: () -> Unit,
    onComplete: () -> Unit,
) {
    // Keying by action.name gives leaving and deleting separate task instances in the same store,
    // so one's running state never blocks the other.
    val task = viewModel(key = action.name) { OrganizationTaskViewModel() }
    val running by task.running.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    var typedName by rememberSaveable { mutableStateOf("") }
    val leaving = action == OrganizationProfileConfirmationAction.LeaveOrganization
    // This collects the task's error and shows each message once in this screen's snackbar.
    task.ErrorsIn(snackbar)
    ClerkThemedAuthScaffold(
        title = stringResource(if (leaving) R.string.leave_organization else R.string.delete_organization),
        subtitle = stringResource(if (leaving) R.string.leave_organization_confirmation else R.string.delete_organization_confirmation, organization.name),
        snackbarHostState = snackbar,
        onBack = onBack,
    ) {
        if (!leaving) {
            ClerkTextField(value = typedName, onValueChange = { typedName = it }, label = stringResource(R.string.organization_name), modifier = Modifier.fillMaxWidth())
        }
        // For leaving, membership!! depends on isEnabled keeping the button off while membership
        // is null. Deleting needs the trimmed input to equal the name exactly: "Acme " matches
        // "Acme", but "acme" does not.
        ClerkButton(
            text = stringResource(if (leaving) R.string.leave_organization else R.string.delete_organization),
            onClick = {
                task.run({ if (leaving) membership!!.destroy() else organization.destroy() }) {
                    // The client is refreshed before onComplete, so the caller reads updated state
                    // when the flow ends.
                    Clerk.refreshClient()
                    onComplete()
                }
            },
            isEnabled = if (leaving) membership != null else typedName.trim() == organization.name,
            isLoading = running,
            configuration = ClerkButtonConfiguration(variant = ClerkButtonConfiguration.ButtonVariant.Danger),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
