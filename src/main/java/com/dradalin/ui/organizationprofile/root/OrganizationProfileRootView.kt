/*
 * Builds the organization profile's root screen: a header with the organization's avatar, name and
 * member count, then tappable rows, then leave and delete rows. Each row appears only when the
 * viewer's membership allows it. The membership is checked through the `can` extension, and the
 * leave row only needs a membership to exist. Taps do not navigate here. Built-in rows report an
 * `OrganizationProfileAction` through `onAction`, the header button calls `onUpdateProfile`, and
 * custom rows run their own click handler or hand their `routeKey` to `onCustomRoute`.
 */
package com.dradalin.ui.organizationprofile.root

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.dradalin.api.organizations.Organization
import com.dradalin.api.organizations.OrganizationMembership
import com.dradalin.api.organizations.OrganizationPermissions
import com.dradalin.api.organizations.can
import com.dradalin.ui.R
import com.dradalin.ui.core.appbar.ClerkTopAppBar
import com.dradalin.ui.core.avatar.AvatarImage
import com.dradalin.ui.core.button.standard.ClerkButton
import com.dradalin.ui.core.button.standard.ClerkButtonConfiguration
import com.dradalin.ui.core.dimens.dp12
import com.dradalin.ui.core.dimens.dp16
import com.dradalin.ui.core.dimens.dp24
import com.dradalin.ui.core.extensions.withMediumWeight
import com.dradalin.ui.organizationprofile.custom.OrganizationProfileCustomRow
import com.dradalin.ui.theme.ClerkMaterialTheme
import kotlinx.collections.immutable.ImmutableList

/** What the profile's root offers; each opens its screen. */
enum class OrganizationProfileAction { Members, VerifiedDomains, UpdateProfile, LeaveOrganization, DeleteOrganization }

/**
 * The organization profile's first screen: the organization, the sections [membership]'s
 * permissions open, the app's [customRows], and leaving or deleting the organization.
 */
@Composable
fun OrganizationProfileRootView(
    organization: Organization,
    membership: OrganizationMembership?,
    onDismiss: () -> Unit,
    onUpdateProfile: () -> Unit,
    onAction: (OrganizationProfileAction) -> Unit,
    isDismissible: Boolean,
    customRows: ImmutableList<OrganizationProfileCustomRow>,
    onCustomRoute: (String) -> Unit,
) {
    ClerkMaterialTheme {
        Column(Modifier.fillMaxSize().background(ClerkMaterialTheme.colors.background)) {
            ClerkTopAppBar(onBackPressed = onDismiss, hasLogo = false, hasBackButton = isDismissible, title = stringResource(R.string.organization))
            // The weight lets this column take the height left under the app bar, so only the body
            // scrolls and the bar stays in place.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                Column(Modifier.fillMaxWidth().padding(dp24), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(dp12)) {
                    // Without an image URL no avatar is drawn, and the name moves to the top of
                    // the header.
                    organization.imageUrl?.let { AvatarImage(it, contentDescription = null, isImageLoaded = null, requiresGradientBackground = true) }
                    Text(organization.name, color = ClerkMaterialTheme.colors.foreground, style = ClerkMaterialTheme.typography.titleLarge.withMediumWeight())
                    // The member count is passed twice: once to pick the plural form and once as
                    // the format argument. For example, 1 gives the singular text and 5 the plural
                    // one.
                    Text(
                        pluralStringResource(R.plurals.members_count, organization.membersCount, organization.membersCount),
                        color = ClerkMaterialTheme.colors.mutedForeground,
                        style = ClerkMaterialTheme.typography.bodyMedium,
                    )
                    // Only members who can manage the profile see the update button.
                    if (membership.can(OrganizationPermissions.MANAGE_PROFILE)) {
                        ClerkButton(
                            text = stringResource(R.string.update_profile),
                            onClick = onUpdateProfile,
                            configuration = ClerkButtonConfiguration(style = ClerkButtonConfiguration.ButtonStyle.Secondary, size = ClerkButtonConfiguration.Size.Small),
                        )
                    }
                }
                HorizontalDivider(color = ClerkMaterialTheme.computedColors.inputBorder)
                if (membership.can(OrganizationPermissions.READ_MEMBERSHIPS)) {
                    ProfileRow(stringResource(R.string.members), R.drawable.ic_users) { onAction(OrganizationProfileAction.Members) }
                }
                if (membership.can(OrganizationPermissions.READ_DOMAINS)) {
                    ProfileRow(stringResource(R.string.verified_domains), R.drawable.ic_email) { onAction(OrganizationProfileAction.VerifiedDomains) }
                }
                // An `onClick` that is set always wins: invoking it yields Unit, which is not
                // null, so the elvis branch is skipped. Only a row with no `onClick` falls back to
                // `onCustomRoute` with its `routeKey`. Custom rows appear in list order, between
                // the permission rows and the lower divider.
                customRows.forEach { row -> ProfileRow(row.title, row.icon) { row.onClick?.invoke() ?: onCustomRoute(row.routeKey) } }
                HorizontalDivider(color = ClerkMaterialTheme.computedColors.inputBorder)
                // Leaving only needs a membership to exist, with no permission check, so any
                // member sees this row. With no membership it is hidden.
                if (membership != null) {
                    ProfileRow(stringResource(R.string.leave_organization), R.drawable.ic_sign_out, ClerkMaterialTheme.colors.danger) {
                        onAction(OrganizationProfileAction.LeaveOrganization)
                    }
                }
                if (membership.can(OrganizationPermissions.DELETE_PROFILE)) {
                    ProfileRow(stringResource(R.string.delete_organization), R.drawable.ic_cross, ClerkMaterialTheme.colors.danger) {
                        onAction(OrganizationProfileAction.DeleteOrganization)
                    }
                }
            }
        }
    }
}

/**
 * `clickable` is applied before `padding`, so the whole padded row is the tap target. A null
 * `icon` leaves a text-only row. `color` tints both the icon and the title, which is how the leave
 * and delete rows show the danger colour.
 */
@Composable
private fun ProfileRow(title: String, icon: Int?, color: Color = ClerkMaterialTheme.colors.foreground, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = dp24, vertical = dp16),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(dp16),
    ) {
        icon?.let { Icon(painterResource(it), contentDescription = null, tint = color) }
        Text(title, color = color, style = ClerkMaterialTheme.typography.bodyLarge)
    }
}
