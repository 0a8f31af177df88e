/*
 * Builds a drop-in screen for managing the organization that is active in the current session,
 * using a Navigation 3 back stack that starts at the root destination. The public composable wraps
 * everything in view-model, theme-override and telemetry scopes, reads the active membership and
 * organization from Clerk, and shows the navigation host only while an organization is present.
 * The host registers one entry per destination, and every child view gets callbacks that push onto
 * or pop from that same shared back stack. Completion happens in two ways: confirmation screens
 * call onComplete directly, and a keyed effect calls it when the session or user changes and no
 * organization remains.
 */
package com.dradalin.ui.organizationprofile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import com.dradalin.api.Clerk
import com.dradalin.api.organizations.Organization
import com.dradalin.api.organizations.OrganizationMembership
import com.dradalin.api.ui.ClerkTheme
import com.dradalin.telemetry.TelemetryEvents
import com.dradalin.ui.clerkTestTagsAsResourceIds
import com.dradalin.ui.core.composition.LocalTelemetryCollector
import com.dradalin.ui.core.composition.TelemetryProvider
import com.dradalin.ui.core.footer.DevelopmentModeWarningBox
import com.dradalin.ui.core.navigation.rememberDismissHandler
import com.dradalin.ui.navigation.clerkNavigationForwardTransition
import com.dradalin.ui.navigation.clerkNavigationPopTransition
import com.dradalin.ui.navigation.ClerkViewModelStoreScope
import com.dradalin.ui.navigation.rememberClerkNavEntryDecorators
import com.dradalin.ui.organizationprofile.actions.OrganizationProfileActionConfirmationView
import com.dradalin.ui.organizationprofile.actions.OrganizationProfileConfirmationAction
import com.dradalin.ui.organizationprofile.custom.LocalOrganizationProfileCustomNavigator
import com.dradalin.ui.organizationprofile.custom.OrganizationProfileCustomNavigator
import com.dradalin.ui.organizationprofile.custom.OrganizationProfileCustomRouteNavKey
import com.dradalin.ui.organizationprofile.custom.OrganizationProfileCustomRow
import com.dradalin.ui.organizationprofile.custom.effectiveOrganizationProfileCustomRows
import com.dradalin.ui.organizationprofile.domains.OrganizationVerifiedDomainsView
import com.dradalin.ui.organizationprofile.invite.OrganizationInviteMembersView
import com.dradalin.ui.organizationprofile.members.OrganizationMembersView
import com.dradalin.ui.organizationprofile.root.OrganizationProfileAction
import com.dradalin.ui.organizationprofile.root.OrganizationProfileRootView
import com.dradalin.ui.organizationprofile.update.OrganizationProfileUpdateProfileView
import com.dradalin.ui.theme.ClerkThemeOverrideProvider
import kotlinx.collections.immutable.toImmutableList

/**
 * A comprehensive drop-in UI for managing active organization profiles.
 */
@Composable
fun OrganizationProfileView(
    modifier: Modifier = Modifier,
    clerkTheme: ClerkTheme? = null,
    isDismissible: Boolean = true,
    customRows: List<OrganizationProfileCustomRow> = emptyList(),
    customDestination: @Composable ((String) -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    onComplete: (() -> Unit)? = null,
) {
    // The nesting order matters: TelemetryProvider sits above OrganizationProfileEffects, which
    // reads LocalTelemetryCollector.current, so the view-appeared event goes into the collector
    // provided here.
    ClerkViewModelStoreScope {
        ClerkThemeOverrideProvider(clerkTheme) {
            TelemetryProvider {
                // The stack begins with Root as its only key, so a size of 1 means the root is
                // showing. Back handling and the custom navigator both rely on this.
                val activeStack = rememberNavBackStack(OrganizationProfileDestination.Root)
                // Session and user are collected as state only so that their ids can key the
                // completion effect further down.
                val session = Clerk.sessionFlow.collectAsStateWithLifecycle()
                val user = Clerk.userFlow.collectAsStateWithLifecycle()
                // These are read directly rather than collected. The membership's organization
                // takes priority, and Clerk.organization is used only when there is no membership
                // or its organization is null.
                val activeMembership = Clerk.organizationMembership
                val activeOrganization = activeMembership?.organization ?: Clerk.organization

                val dismissHandler = rememberDismissHandler(onDismiss)
                // Without an onComplete callback, finishing a leave or delete flow behaves exactly
                // like dismissing.
                val completeHandler = onComplete ?: dismissHandler

                // The Unit key never changes, so the client is refreshed once each time this view
                // enters composition, not on every recomposition.
                LaunchedEffect(Unit) { Clerk.refreshClient() }

                OrganizationProfileEffects(
                    organizationId = activeOrganization?.id,
                    hasOrganization = activeOrganization != null,
                    onComplete = completeHandler,
                )

                DevelopmentModeWarningBox(modifier = modifier.fillMaxSize().clerkTestTagsAsResourceIds()) {
                    // With no organization, an empty full-size box is shown so the warning
                    // container still fills its space. Closing the flow is left to the completion
                    // effect below.
                    if (activeOrganization != null) {
                        OrganizationProfileNavDisplay(
                            activeStack = activeStack,
                            organization = activeOrganization,
                            membership = activeMembership,
                            isDismissible = isDismissible,
                            customRows = customRows,
                            customDestination = customDestination,
                            onDismiss = dismissHandler,
                            onComplete = completeHandler,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        Box(modifier = Modifier.fillMaxSize())
                    }
                }

                val currentSession = session.value
                val currentUser = user.value
                // Completes once the session or user changes and no organization is active anymore.
                LaunchedEffect(currentSession?.id, currentUser?.id) {
                    // Clerk is queried here instead of reusing activeOrganization, so the check
                    // sees the state at the moment the effect runs. It also runs on first
                    // composition, which means opening the view with no organization completes
                    // right away. After a sign-out, the session id changes, the effect restarts,
                    // and both reads return null, so completeHandler is called.
                    if (Clerk.organizationMembership == null && Clerk.organization == null) {
                        completeHandler()
                    }
                }
            }
        }
    }
}

@Composable
private fun OrganizationProfileNavDisplay(
    activeStack: NavBackStack<NavKey>,
    organization: Organization,
    membership: OrganizationMembership?,
    isDismissible: Boolean,
    customRows: List<OrganizationProfileCustomRow>,
    customDestination: @Composable ((String) -> Unit)?,
    onDismiss: () -> Unit,
    onComplete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This counter survives configuration changes and is passed to the members screen as its
    // refreshKey. For example, returning once from the invite screen moves it from 0 to 1.
    var membersRefreshKey by rememberSaveable { mutableIntStateOf(0) }
    val entryDecorators = rememberClerkNavEntryDecorators()
    // The provider is rebuilt on recomposition with the current arguments, which is how a new
    // membersRefreshKey reaches the members entry.
    val entries =
        entryProvider<NavKey> {
            organizationProfileEntries(
                backStack = activeStack,
                organization = organization,
                membership = membership,
                isDismissible = isDismissible,
                onDismiss = onDismiss,
                membersRefreshKey = membersRefreshKey,
                onInviteMembersComplete = { membersRefreshKey += 1 },
                customRows = customRows,
                customDestination = customDestination,
                onComplete = onComplete,
            )
        }

    // Back gestures and predictive back both go through handleOrganizationProfileBack, with the
    // root detected as a stack of size 1.
    NavDisplay(
        backStack = activeStack,
        modifier = modifier,
        onBack = {
            handleOrganizationProfileBack(
                isAtRoot = activeStack.size == 1,
                isDismissible = isDismissible,
                onDismiss = onDismiss,
                onNavigateBack = { activeStack.removeLastOrNull() },
            )
        },
        entryDecorators = entryDecorators,
        transitionSpec = { clerkNavigationForwardTransition() },
        popTransitionSpec = { clerkNavigationPopTransition() },
        predictivePopTransitionSpec = { clerkNavigationPopTransition() },
        entryProvider = entries,
    )
}

/**
 * Decides what a back press does. At the root, it calls onDismiss only when dismissal is allowed
 * and otherwise ignores the press. It never pops the last entry, so the stack cannot become empty.
 * Below the root, it always calls onNavigateBack. For example, at the root with isDismissible
 * false, nothing happens.
 */
internal fun handleOrganizationProfileBack(
    isAtRoot: Boolean,
    isDismissible: Boolean,
    onDismiss: () -> Unit,
    onNavigateBack: () -> Unit,
) {
    if (isAtRoot) {
        if (isDismissible) {
            onDismiss()
        }
        return
    }

    onNavigateBack()
}

@Composable
private fun OrganizationProfileEffects(
    organizationId: String?,
    hasOrganization: Boolean,
    onComplete: () -> Unit,
) {
    // The composition local must be read during composition, because it cannot be read inside the
    // effect's coroutine.
    val telemetryCollector = LocalTelemetryCollector.current
    // Keyed on the organization id, so the view-appeared event is recorded once per organization.
    // With no organization the view's session effect completes the flow (once).
    LaunchedEffect(organizationId) {
        if (hasOrganization) {
            telemetryCollector.record(TelemetryEvents.viewDidAppear("OrganizationProfileView"))
        }
    }
}

/**
 * Registers every destination against the shared back stack. Child views navigate forward with add
 * and backward with removeLastOrNull, so screens stack in the order they were opened.
 */
private fun EntryProviderScope<NavKey>.organizationProfileEntries(
    backStack: NavBackStack<NavKey>,
    organization: Organization,
    membership: OrganizationMembership?,
    isDismissible: Boolean,
    onDismiss: () -> Unit,
    membersRefreshKey: Int,
    onInviteMembersComplete: () -> Unit,
    customRows: List<OrganizationProfileCustomRow>,
    customDestination: @Composable ((String) -> Unit)?,
    onComplete: () -> Unit,
) {
    // UpdateProfile has its own callback, while the other root actions are pushed through the
    // getDestination mapping.
    entry<OrganizationProfileDestination.Root> {
        OrganizationProfileRootView(
            organization = organization,
            membership = membership,
            onDismiss = onDismiss,
            onUpdateProfile = { backStack.add(OrganizationProfileDestination.UpdateProfile) },
            onAction = { action -> backStack.add(action.getDestination()) },
            isDismissible = isDismissible,
            customRows = customRows.effectiveOrganizationProfileCustomRows(customDestination != null).toImmutableList(),
            onCustomRoute = { routeKey ->
                if (customDestination != null) {
                    // A custom row tap pushes a route key only when customDestination exists;
                    // otherwise the tap does nothing.
                    backStack.add(OrganizationProfileCustomRouteNavKey(routeKey))
                }
            },
        )
    }

    entry<OrganizationProfileDestination.Members> {
        // refreshKey lets the members list react when the invite screen closes.
        OrganizationMembersView(
            organization = organization,
            membership = membership,
            onBack = { backStack.removeLastOrNull() },
            refreshKey = membersRefreshKey,
            onInviteMembers = { backStack.add(OrganizationProfileDestination.InviteMembers) },
        )
    }

    entry<OrganizationProfileDestination.InviteMembers> {
        // The refresh key is bumped before popping, so the members screen underneath already sees
        // the new value when it becomes visible again.
        OrganizationInviteMembersView(
            organization = organization,
            onBack = {
                onInviteMembersComplete()
                backStack.removeLastOrNull()
            },
        )
    }

    entry<OrganizationProfileDestination.VerifiedDomains> {
        OrganizationVerifiedDomainsView(
            organization = organization,
            membership = membership,
            onBack = { backStack.removeLastOrNull() },
        )
    }

    entry<OrganizationProfileDestination.UpdateProfile> {
        OrganizationProfileUpdateProfileView(
            organization = organization,
            onBack = { backStack.removeLastOrNull() },
        )
    }

    entry<OrganizationProfileDestination.LeaveOrganization> {
        // Leave and delete receive onComplete in addition to onBack, so a confirmed action
        // finishes the whole flow instead of returning to the root.
        OrganizationProfileActionConfirmationView(
            action = OrganizationProfileConfirmationAction.LeaveOrganization,
            organization = organization,
            membership = membership,
            onBack = { backStack.removeLastOrNull() },
            onComplete = onComplete,
        )
    }

    entry<OrganizationProfileDestination.DeleteOrganization> {
        OrganizationProfileActionConfirmationView(
            action = OrganizationProfileConfirmationAction.DeleteOrganization,
            organization = organization,
            membership = membership,
            onBack = { backStack.removeLastOrNull() },
            onComplete = onComplete,
        )
    }

    entry<OrganizationProfileCustomRouteNavKey> { route ->
        if (customDestination != null) {
            val customNavigator =
                remember(backStack) {
                    // Each callback ends with Unit, which makes the lambda's value Unit rather
                    // than the Boolean returned by add.
                    OrganizationProfileCustomNavigator(
                        navigate = { key ->
                            backStack.add(OrganizationProfileCustomRouteNavKey(key))
                            Unit
                        },
                        popToRoot = {
                            while (backStack.size > 1) {
                                // Pops until only Root is left. From a stack of size 4, this
                                // removes three entries.
                                backStack.removeLastOrNull()
                            }
                            Unit
                        },
                        popBack = {
                            if (backStack.size > 1) {
                                // Does nothing at the root, so the root entry can never be removed
                                // through the custom navigator.
                                backStack.removeLastOrNull()
                            }
                            Unit
                        },
                    )
                }
            // Custom content reaches its navigator through this composition local instead of
            // through a parameter.
            CompositionLocalProvider(
                LocalOrganizationProfileCustomNavigator provides customNavigator,
            ) {
                // The route key stored in the nav key is handed back to the caller's composable
                // unchanged.
                customDestination(route.routeKey)
            }
        } else {
            // If a custom key reaches the stack while customDestination is null, nothing is drawn
            // here. The effect then removes every custom route key in one pass and leaves the
            // built-in entries in place.
            LaunchedEffect(Unit) {
                backStack.removeAll { key -> key is OrganizationProfileCustomRouteNavKey }
            }
        }
    }
}

/**
 * Because this when has no else branch, adding a new OrganizationProfileAction fails to compile
 * until a matching destination is mapped here.
 */
private fun OrganizationProfileAction.getDestination(): OrganizationProfileDestination =
    when (this) {
        OrganizationProfileAction.Members -> OrganizationProfileDestination.Members
        OrganizationProfileAction.VerifiedDomains -> OrganizationProfileDestination.VerifiedDomains
        OrganizationProfileAction.UpdateProfile -> OrganizationProfileDestination.UpdateProfile
        OrganizationProfileAction.LeaveOrganization -> OrganizationProfileDestination.LeaveOrganization
        OrganizationProfileAction.DeleteOrganization -> OrganizationProfileDestination.DeleteOrganization
    }
