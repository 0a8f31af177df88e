package com.dradalin.api.user

import com.dradalin.api.organizations.OrganizationMembership
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in user, and the organizations they belong to. */
@Serializable
data class User(val id: String, @SerialName("organization_memberships") val organizationMemberships: List<OrganizationMembership> = emptyList())
