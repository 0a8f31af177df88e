package com.dradalin.api.organizations

import com.dradalin.api.Clerk
import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

/** An organization the signed-in user belongs to. */
@Serializable
data class Organization(
    val id: String,
    val name: String,
    val slug: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("members_count") val membersCount: Int = 0,
)

/** A user's place in [organization]: their [role] there and what it lets them do ([permissions]). */
@Serializable
data class OrganizationMembership(
    val id: String,
    val role: String,
    val organization: Organization,
    val permissions: List<String> = emptyList(),
    @SerialName("public_user_data") val publicUserData: PublicUserData? = null,
)

/** What an organization's members see of a member. */
@Serializable
data class PublicUserData(
    @SerialName("user_id") val userId: String,
    val identifier: String,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
)

/** An invitation to join an organization, sent to [emailAddress]. */
@Serializable
data class OrganizationInvitation(val id: String, @SerialName("email_address") val emailAddress: String, val role: String, val status: String)

/** An email domain of an organization; verified ones let users with its addresses join. */
@Serializable
data class OrganizationDomain(
    val id: String,
    val name: String,
    @SerialName("enrollment_mode") val enrollmentMode: String,
    val verified: Boolean,
)

/** What a membership's [OrganizationMembership.permissions] can allow. */
object OrganizationPermissions {
    const val READ_MEMBERSHIPS = "org:sys_memberships:read"
    const val MANAGE_MEMBERSHIPS = "org:sys_memberships:manage"
    const val MANAGE_PROFILE = "org:sys_profile:manage"
    const val DELETE_PROFILE = "org:sys_profile:delete"
    const val READ_DOMAINS = "org:sys_domains:read"
}

/** Whether this membership (none allows nothing) has [permission]. */
fun OrganizationMembership?.can(permission: String): Boolean = this?.permissions?.contains(permission) == true

private fun Organization.path() = "/sessions/${Clerk.session?.id}/organizations/$id"

/** The answer's JSON (or its [key]'s) read as a [T]. */
private suspend inline fun <reified T> call(method: String, path: String, body: JSONObject? = null, key: String? = null): ClerkResult<T, ClerkErrorResponse> =
    when (val result = ClerkApi.request(method, path, body)) {
        is ClerkResult.Failure -> result
        is ClerkResult.Success -> ClerkResult.Success(ClerkApi.json.decodeFromString<T>((if (key == null) result.value else result.value.get(key)).toString()))
    }

suspend fun Organization.getMemberships(): ClerkResult<List<OrganizationMembership>, ClerkErrorResponse> = call("GET", "${path()}/memberships", key = "data")

suspend fun Organization.getInvitations(): ClerkResult<List<OrganizationInvitation>, ClerkErrorResponse> = call("GET", "${path()}/invitations", key = "data")

suspend fun Organization.inviteMember(emailAddress: String, role: String): ClerkResult<OrganizationInvitation, ClerkErrorResponse> =
    call("POST", "${path()}/invitations", JSONObject().put("email_address", emailAddress).put("role", role))

suspend fun Organization.getDomains(): ClerkResult<List<OrganizationDomain>, ClerkErrorResponse> = call("GET", "${path()}/domains", key = "data")

/** Renames the organization (and its [slug]); the session's copy follows. */
suspend fun Organization.update(name: String, slug: String?): ClerkResult<Organization, ClerkErrorResponse> =
    call<Organization>("PATCH", path(), JSONObject().put("name", name).put("slug", slug.orEmpty())).also { Clerk.refreshClient() }

/** Deletes the organization for all its members. */
suspend fun Organization.destroy(): ClerkResult<Organization, ClerkErrorResponse> = call("DELETE", path())

/** Removes this membership: the member leaves the organization (or an admin removes them). */
suspend fun OrganizationMembership.destroy(): ClerkResult<OrganizationMembership, ClerkErrorResponse> =
    call("DELETE", "${organization.path()}/memberships/$id")

suspend fun OrganizationMembership.updateRole(role: String): ClerkResult<OrganizationMembership, ClerkErrorResponse> =
    call("PATCH", "${organization.path()}/memberships/$id", JSONObject().put("role", role))
