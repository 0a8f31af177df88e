package com.dradalin.ui.organizationprofile.domains

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dradalin.api.organizations.Organization
import com.dradalin.api.organizations.OrganizationDomain
import com.dradalin.api.organizations.OrganizationMembership
import com.dradalin.api.organizations.getDomains
import com.dradalin.ui.R
import com.dradalin.ui.core.dimens.dp12
import com.dradalin.ui.core.scaffold.ClerkThemedAuthScaffold
import com.dradalin.ui.organizationprofile.ErrorsIn
import com.dradalin.ui.organizationprofile.OrganizationTaskViewModel
import com.dradalin.ui.theme.ClerkMaterialTheme

/** The organization's email domains: whether each is verified and how users with its addresses join. */
@Composable
fun OrganizationVerifiedDomainsView(organization: Organization, membership: OrganizationMembership?, onBack: () -> Unit) {
    val task = viewModel(key = "domains") { OrganizationTaskViewModel() }
    val snackbar = remember { SnackbarHostState() }
    var domains by remember { mutableStateOf<List<OrganizationDomain>?>(null) }
    LaunchedEffect(organization.id, membership?.id) { task.run({ organization.getDomains() }) { domains = it } }
    task.ErrorsIn(snackbar)
    ClerkThemedAuthScaffold(title = stringResource(R.string.verified_domains), snackbarHostState = snackbar, onBack = onBack) {
        if (domains?.isEmpty() == true) Text(stringResource(R.string.no_domains), color = ClerkMaterialTheme.colors.mutedForeground)
        domains.orEmpty().forEach { domain ->
            Column(Modifier.fillMaxWidth().padding(vertical = dp12)) {
                Text(domain.name, color = ClerkMaterialTheme.colors.foreground, style = ClerkMaterialTheme.typography.bodyLarge)
                Text(
                    stringResource(if (domain.verified) R.string.verified else R.string.unverified) + " · " + stringResource(enrollmentModeLabel(domain.enrollmentMode)),
                    color = ClerkMaterialTheme.colors.mutedForeground,
                    style = ClerkMaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

private fun enrollmentModeLabel(mode: String) = when (mode) {
    "automatic_invitation" -> R.string.enrollment_automatic_invitation
    "automatic_suggestion" -> R.string.enrollment_automatic_suggestion
    else -> R.string.enrollment_manual_invitation
}
