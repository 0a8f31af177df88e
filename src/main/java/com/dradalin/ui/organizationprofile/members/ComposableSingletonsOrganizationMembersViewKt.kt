/*
 * Holds reusable composable lambdas for the organization members screens: placeholder items for
 * lazy lists, plus small labels and icons for rows and menus. Each property is built once when the
 * object initializes, so every caller reads the same lambda instance. The lambdas with a
 * LazyItemScope receiver can only run as lazy list item content, because they size themselves
 * against the parent list. The plain lambdas fit any composable slot.
 */
package com.dradalin.ui.organizationprofile.members

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dradalin.ui.R
import com.dradalin.ui.core.dimens.dp18
import com.dradalin.ui.core.dimens.dp6
import com.dradalin.ui.theme.ClerkMaterialTheme

/** Composable lambdas shared by the organization members screens. */
@Suppress("ktlint:standard:property-naming")
internal object `ComposableSingletons$OrganizationMembersViewKt` {
    /**
     * The setter is private, so only this object can replace the lambda. Callers always read the
     * single shared instance. This one shows the same message as noSectionsItemCopy.
     */
    internal var noSectionsItem: @Composable LazyItemScope.() -> Unit =
        {
            EmptyState(stringResource(R.string.no_members_sections_available))
        }
        private set

    /**
     * Fills the full width and 72% of the list viewport height. For example, in a 1000 px tall
     * list the loader is 720 px tall instead of shrinking to its own size. fillParentMaxHeight
     * comes from LazyItemScope, which is why this lambda needs that receiver.
     */
    internal var loadingItem: @Composable LazyItemScope.() -> Unit =
        {
            LoadingState(
                modifier = Modifier.fillMaxWidth().fillParentMaxHeight(0.72f),
            )
        }
        private set

    internal var noSectionsItemCopy: @Composable LazyItemScope.() -> Unit =
        {
            EmptyState(stringResource(R.string.no_members_sections_available))
        }
        private set

    /**
     * The dp18 horizontal padding insets the notice from both list edges while it still spans the
     * full width.
     */
    internal var roleSetMigrationNoticeItem: @Composable LazyItemScope.() -> Unit =
        {
            NoticeText(
                text = stringResource(R.string.role_set_migration_notice),
                modifier = Modifier.fillMaxWidth().padding(horizontal = dp18),
            )
        }
        private set

    /**
     * Uses the same full width and 0.72 viewport fraction as loadingItem, so the empty state takes
     * the same space the loader did.
     */
    internal var noInvitationsItem: @Composable LazyItemScope.() -> Unit =
        {
            MembersEmptyState(
                iconRes = R.drawable.ic_email,
                title = stringResource(R.string.no_invitations_sent),
                description = stringResource(R.string.no_invitations_sent_description),
                modifier = Modifier.fillMaxWidth().fillParentMaxHeight(0.72f),
            )
        }
        private set

    /**
     * Same layout as noInvitationsItem, with a different icon and different strings.
     */
    internal var noMembershipRequestsItem: @Composable LazyItemScope.() -> Unit =
        {
            MembersEmptyState(
                iconRes = R.drawable.ic_users,
                title = stringResource(R.string.no_membership_requests),
                description = stringResource(R.string.no_membership_requests_description),
                modifier = Modifier.fillMaxWidth().fillParentMaxHeight(0.72f),
            )
        }
        private set

    /**
     * Renders nothing, for places where a composable slot must be given but should stay blank.
     */
    internal var emptySlot: @Composable () -> Unit = {}
        private set

    /**
     * maxLines = 1 keeps the label on a single line, and the dp6 horizontal padding spaces it from
     * the content beside it.
     */
    internal var youLabel: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.you),
                modifier = Modifier.padding(horizontal = dp6),
                color = ClerkMaterialTheme.colors.mutedForeground,
                maxLines = 1,
                style = ClerkMaterialTheme.typography.bodySmall,
            )
        }
        private set

    /**
     * Has a content description, so accessibility services announce it. The arrow, back and check
     * icons pass null, which marks them as decorative.
     */
    internal var moreOptionsIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.MoreVert,
                contentDescription = stringResource(R.string.more_options),
                tint = ClerkMaterialTheme.colors.mutedForeground,
            )
        }
        private set

    /**
     * Shares menuItemTextStyle with removeMemberLabel and backLabel, so these menu entries share
     * one text style.
     */
    internal var changeRoleLabel: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.change_role),
                style = menuItemTextStyle(),
            )
        }
        private set

    /**
     * Auto-mirrored, so in right-to-left layouts the arrow flips to point the other way. The same
     * holds for backArrowIcon.
     */
    internal var forwardArrowIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                tint = ClerkMaterialTheme.colors.foreground,
                contentDescription = null,
            )
        }
        private set

    internal var removeMemberLabel: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.remove_member),
                style = menuItemTextStyle(),
            )
        }
        private set

    internal var backLabel: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.back),
                style = menuItemTextStyle(),
            )
        }
        private set

    internal var backArrowIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                tint = ClerkMaterialTheme.colors.foreground,
                contentDescription = null,
            )
        }
        private set

    /**
     * Tinted with foreground like the arrow icons, while moreOptionsIcon uses mutedForeground.
     */
    internal var checkIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Check,
                tint = ClerkMaterialTheme.colors.foreground,
                contentDescription = null,
            )
        }
        private set
}
