package com.dradalin.api

import android.content.Context
import com.dradalin.api.auth.Auth
import com.dradalin.api.configuration.CachedClerkState
import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.client.Client
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.organizations.Organization
import com.dradalin.api.organizations.OrganizationMembership
import com.dradalin.api.restorecredentials.RestoreCredentials
import com.dradalin.api.session.Session
import com.dradalin.api.signin.SignIn
import com.dradalin.api.state.CachedStateConfiguration
import com.dradalin.api.state.StorageHelperCachedStateStorage
import com.dradalin.api.state.currentSession
import com.dradalin.api.state.withResolvedActiveSession
import com.dradalin.api.user.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The SDK's entry point: the app initializes it once, in Application.onCreate. */
object Clerk {
    lateinit var context: Context
        private set
    var publishableKey: String = ""
        private set

    /** [context] once [initialize] has set it, else null. */
    internal val applicationContext: Context?
        get() = if (::context.isInitialized) context else null

    val auth = Auth()

    /** The organization's logo for the SDK's top bars; none until the instance's settings give one. */
    var organizationLogoUrl: String? = null
        internal set

    /** The active session, set when a sign-in completes and cleared by [signOut]. */
    var session: Session? = null
        private set

    private val sessionState = MutableStateFlow<Session?>(null)
    val sessionFlow: StateFlow<Session?> = sessionState.asStateFlow()

    /** The signed-in user's membership of the session's active organization, if it has one. */
    val organizationMembership: OrganizationMembership?
        get() = session?.let { s -> s.user.organizationMemberships.firstOrNull { it.organization.id == s.lastActiveOrganizationId } }

    /** The session's active organization, if it has one. */
    val organization: Organization?
        get() = organizationMembership?.organization

    /**
     * The sign-in in progress: the last one [createSignIn][com.dradalin.api.auth.createSignIn]
     * started. The code view checks its codes and resends them on it.
     */
    internal var signIn: SignIn? = null

    private val user = MutableStateFlow<User?>(null)
    val userFlow: StateFlow<User?> = user.asStateFlow()

    fun initialize(context: Context, publishableKey: String) {
        this.context = context.applicationContext
        this.publishableKey = publishableKey
        // The client kept from the last run of this environment brings its active session back.
        StorageHelperCachedStateStorage.load(configuration())?.client?.withResolvedActiveSession(session)?.currentSession()?.let(::activate)
    }

    private fun configuration() = CachedStateConfiguration(publishableKey, ClerkApi.origin.orEmpty())

    internal fun activate(session: Session?) {
        this.session = session
        sessionState.value = session
        user.value = session?.user
        if (session != null && applicationContext != null) StorageHelperCachedStateStorage.save(CachedClerkState(configuration(), Client(listOf(session), session.id)))
    }

    /** Reads the active session again from the service (its user's organizations and the active one); an ended one is forgotten. */
    suspend fun refreshClient() {
        val current = session ?: return
        val result = ClerkApi.request("GET", "/sessions/${current.id}") as? ClerkResult.Success ?: return
        activate(if (result.value.optString("status") == "active") ClerkApi.json.decodeFromString<Session>(result.value.toString()) else null)
    }

    /** Ends the active session with the service and forgets it here (and in the kept client state). */
    suspend fun signOut() {
        RestoreCredentials.creation?.cancelForSignOut()
        session?.let { ClerkApi.request("DELETE", "/sessions/${it.id}") }
        activate(null)
        if (applicationContext != null) StorageHelperCachedStateStorage.clear()
    }
}
