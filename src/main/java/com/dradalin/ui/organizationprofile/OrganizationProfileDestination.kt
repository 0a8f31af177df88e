/*
 * Defines the serializable navigation keys of the organization profile flow. Each screen is a data
 * object, so keys compare by value and the back stack can be saved and restored.
 */
package com.dradalin.ui.organizationprofile

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** The screens of [OrganizationProfileView]'s back stack. */
@Serializable
sealed interface OrganizationProfileDestination : NavKey {
    @Serializable data object Root : OrganizationProfileDestination
    @Serializable data object Members : OrganizationProfileDestination
    @Serializable data object InviteMembers : OrganizationProfileDestination
    @Serializable data object VerifiedDomains : OrganizationProfileDestination
    @Serializable data object UpdateProfile : OrganizationProfileDestination
    /**
     * Leaving and deleting each have a key, matching the two values of
     * OrganizationProfileConfirmationAction.
     */
    @Serializable data object LeaveOrganization : OrganizationProfileDestination
    @Serializable data object DeleteOrganization : OrganizationProfileDestination
}
