package com.dradalin.ui.organizationprofile.custom

import androidx.annotation.DrawableRes
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * A row an app adds to the organization profile's root: choosing it runs [onClick], or, without
 * one, opens the app's own screen for [routeKey] (the view's customDestination draws it).
 */
data class OrganizationProfileCustomRow(
    val routeKey: String,
    val title: String,
    @DrawableRes val icon: Int? = null,
    val onClick: (() -> Unit)? = null,
)

/** The rows that can do something: a route row only when there is a custom destination to draw it; one row per route. */
fun List<OrganizationProfileCustomRow>.effectiveOrganizationProfileCustomRows(hasCustomDestination: Boolean): List<OrganizationProfileCustomRow> =
    filter { it.onClick != null || hasCustomDestination }.distinctBy { it.routeKey }

/** The back stack's entry of the app's screen for [routeKey]. */
@Serializable
data class OrganizationProfileCustomRouteNavKey(val routeKey: String) : NavKey

/** How an app's custom screen moves in the profile's back stack: to another of its routes, back one, or back to the root. */
class OrganizationProfileCustomNavigator(
    val navigate: (String) -> Unit,
    val popToRoot: () -> Unit,
    val popBack: () -> Unit,
)

/** The navigator of the custom screen being drawn; null outside one. */
val LocalOrganizationProfileCustomNavigator = staticCompositionLocalOf<OrganizationProfileCustomNavigator?> { null }
