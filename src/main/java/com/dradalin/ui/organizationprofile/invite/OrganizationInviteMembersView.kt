package com.dradalin.ui.organizationprofile.invite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.organizations.Organization
import com.dradalin.api.organizations.inviteMember
import com.dradalin.ui.R
import com.dradalin.ui.core.button.standard.ClerkButton
import com.dradalin.ui.core.dimens.dp12
import com.dradalin.ui.core.input.ClerkTextField
import com.dradalin.ui.core.scaffold.ClerkThemedAuthScaffold
import com.dradalin.ui.organizationprofile.ErrorsIn
import com.dradalin.ui.organizationprofile.OrganizationTaskViewModel
import com.dradalin.ui.organizationprofile.members.organizationRoles

/**
 * Invites new members by email (several, separated by commas or spaces) with one role; once the
 * service has sent them it goes back ([onBack]).
 */
@Composable
fun OrganizationInviteMembersView(organization: Organization, onBack: () -> Unit) {
    val task = viewModel(key = "invite") { OrganizationTaskViewModel() }
    val running by task.running.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    var emails by rememberSaveable { mutableStateOf("") }
    var role by rememberSaveable { mutableStateOf(organizationRoles.last().first) }
    val addresses = emails.split(',', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }
    task.ErrorsIn(snackbar)
    ClerkThemedAuthScaffold(
        title = stringResource(R.string.invite_members),
        subtitle = stringResource(R.string.invite_members_description),
        snackbarHostState = snackbar,
        onBack = onBack,
    ) {
        ClerkTextField(
            value = emails,
            onValueChange = { emails = it },
            label = stringResource(R.string.email_addresses),
            inputContentType = ContentType.EmailAddress,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(dp12)) {
            organizationRoles.forEach { (value, label) ->
                FilterChip(selected = role == value, onClick = { role = value }, label = { Text(stringResource(label)) })
            }
        }
        ClerkButton(
            text = stringResource(R.string.send_invitations),
            onClick = { task.run({ inviteAll(organization, addresses, role) }) { onBack() } },
            isEnabled = addresses.isNotEmpty(),
            isLoading = running,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Invites each of [addresses]; the first refusal stops it. */
private suspend fun inviteAll(organization: Organization, addresses: List<String>, role: String): ClerkResult<Unit, ClerkErrorResponse> {
    for (address in addresses) (organization.inviteMember(address, role) as? ClerkResult.Failure)?.let { return it }
    return ClerkResult.Success(Unit)
}
