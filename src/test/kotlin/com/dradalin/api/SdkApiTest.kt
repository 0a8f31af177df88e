/*
 * Robolectric tests that drive the SDK's sign-in variants, restore credentials and cached client
 * state against the local Backend server and the device-service classes from fenveto.stubs. Before
 * each test, the SDK is signed out and every device service is cleared, so each test installs only
 * the services it needs. withoutRequest compares the size of Backend.log before and after a call,
 * which proves that input checks fail locally. assertSignedIn then checks the status, the active
 * session, the user flow and a fetched token together, so each path is verified end to end.
 */
package com.dradalin.api

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.dradalin.api.auth.SsoRedirect
import com.dradalin.api.auth.builders.EnterpriseSsoBuilder
import com.dradalin.api.auth.signIn
import com.dradalin.api.auth.signInWithEnterpriseSso
import com.dradalin.api.auth.signInWithGoogleOneTap
import com.dradalin.api.auth.signInWithIdToken
import com.dradalin.api.auth.signInWithPasskey
import com.dradalin.api.auth.types.IdTokenProvider
import com.dradalin.api.biometriccredential.BiometricCredentialPolicy
import com.dradalin.api.biometriccredential.BiometricCredentials
import com.dradalin.api.biometriccredential.signInWithLocalCredentialAction
import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.client.Client
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.passkeys.PasskeyService
import com.dradalin.api.restorecredentials.RestoreCredentialStore
import com.dradalin.api.restorecredentials.RestoreCredentials
import com.dradalin.api.restorecredentials.restoreCredentialsCreate
import com.dradalin.api.restorecredentials.restoreCredentialsCreateIfMissing
import com.dradalin.api.restorecredentials.restoreCredentialsSignIn
import com.dradalin.api.restorecredentials.restoreCredentialsSignInOnFirstLaunch
import com.dradalin.api.restorecredentials.restoreCredentialsSingleFlight
import com.dradalin.api.session.Session
import com.dradalin.api.session.fetchToken
import com.dradalin.api.signin.SignIn
import com.dradalin.api.sso.GoogleSignInService
import com.dradalin.api.sso.OAuthResult
import com.dradalin.api.sso.ResultType
import com.dradalin.api.state.currentSession
import com.dradalin.api.state.withResolvedActiveSession
import com.dradalin.api.storage.DeviceTokenCache
import com.dradalin.api.storage.StorageHelper
import com.dradalin.api.storage.StorageKey
import com.dradalin.api.user.User
import com.dradalin.ui.auth.RestoreCredentialCreation
import fenveto.stubs.BiometricPromptStandIn
import fenveto.stubs.CredentialManagerStandIn
import fenveto.stubs.GoogleIdentityStandIn
import fenveto.stubs.KeystoreStandIn
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.coroutineContext
import org.fenveto.app.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SDK's sign-in variants, restore credentials and kept client state, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SdkApiTest {
    /**
     * Fixed user ids that assertSignedIn compares against the session's user id, so the backend
     * must assign these ids to the matching accounts.
     */
    private val amara = "11111111-1111-4111-8111-111111111111"
    private val daniel = "22222222-2222-4222-8222-222222222222"

    /**
     * The server property is read before signing out, so whatever its getter sets up exists before
     * the first request. Clearing the three services means every "not available" case holds unless
     * a test sets one.
     */
    @Before fun signedOutWithNoDeviceServices() = runBlocking {
        Backend.server
        Clerk.signOut()
        PasskeyService.credentialManager = null
        GoogleSignInService.googleIdentity = null
        BiometricCredentials.prompt = null
    }

    /**
     * Unwraps a success; any failure becomes an AssertionError that prints the whole result, so
     * the error body shows in the test output.
     */
    private fun <T> ClerkResult<T, ClerkErrorResponse>.value(): T =
        (this as? ClerkResult.Success)?.value ?: throw AssertionError("Expected a success, got $this")

    /**
     * Null for a success, so comparing an expected message fails when a call unexpectedly
     * succeeds.
     */
    private fun ClerkResult<*, ClerkErrorResponse>.message(): String? = (this as? ClerkResult.Failure)?.error?.message

    /** Runs [call] and checks it made no request to the stand-in. */
    private fun <T> withoutRequest(call: suspend () -> T): T {
        val before = Backend.log.size
        // The assertion message lists only the entries added during the call, which names the
        // stray requests when the counts differ.
        return runBlocking { call() }.also { assertEquals(Backend.log.drop(before).toString(), before, Backend.log.size) }
    }

    /** A complete sign-in whose session is the active one, of [user], with a token the backend accepts. */
    private fun assertSignedIn(signIn: SignIn?, user: String) = runBlocking {
        assertEquals("complete", signIn?.status)
        assertEquals(user, Clerk.session?.user?.id)
        assertEquals(user, Clerk.userFlow.value?.id)
        // The token can only be fetched through the backend, so this also proves the session is
        // live there.
        assertTrue(Clerk.session!!.fetchToken().value().jwt.startsWith("fvt_"))
    }

    @Test fun signInByIdentifierThenCode() {
        // An identifier of only spaces counts as missing and is rejected before any request.
        assertEquals("Enter your email address or username.", withoutRequest { Clerk.auth.signIn { identifier = "  " } }.message())
        runBlocking {
            val signIn = Clerk.auth.signIn { identifier = "daniel@example.edu" }.value()
            assertEquals("needs_first_factor", signIn.status)
            // The identifier step leaves the sign-in waiting for a factor; the code Backend issued
            // for that address completes it.
            assertSignedIn(signIn.attemptFirstFactor(Backend.codeFor("daniel@example.edu")).value(), daniel)
        }
    }

    /** Starts an enterprise SSO sign-in for [email] and waits until it opens the browser: its URL. */
    private suspend fun ssoInBrowser(email: String, result: (kotlinx.coroutines.Deferred<ClerkResult<OAuthResult, ClerkErrorResponse>>) -> Unit): String {
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        // The sign-in is started asynchronously in the caller's context and handed out at once, so
        // it can run while this function polls for the browser intent.
        result(CoroutineScope(coroutineContext).async { Clerk.auth.signInWithEnterpriseSso(EnterpriseSsoBuilder().apply { this.email = email }, false) })
        val browser: Intent = withTimeout(10_000) {
            var intent: Intent? = null
            // nextStartedActivity takes the next recorded start, polled every 20 ms; if nothing
            // starts within 10 seconds, withTimeout throws and the test fails.
            while (intent == null) { delay(20); intent = app.nextStartedActivity }
            intent
        }
        assertEquals(Intent.ACTION_VIEW, browser.action)
        return browser.dataString!!
    }

    @Test fun enterpriseSso() = runBlocking {
        assertEquals("Enter your work email address.", withoutRequest { Clerk.auth.signInWithEnterpriseSso(EnterpriseSsoBuilder(), false) }.message())
        // This call is not wrapped in withoutRequest, because an unknown address can only be
        // refused after asking the backend.
        assertEquals("No account uses nobody@example.edu.", Clerk.auth.signInWithEnterpriseSso(EnterpriseSsoBuilder().apply { email = "nobody@example.edu" }, false).message())
        // Back with a nonce the identity provider did not hand out: refused.
        lateinit var forged: kotlinx.coroutines.Deferred<ClerkResult<OAuthResult, ClerkErrorResponse>>
        ssoInBrowser("amara@example.edu") { forged = it }
        // Completing with a nonce the server never issued resolves the pending sign-in as a
        // failure and creates no session.
        SsoRedirect.complete(Uri.parse("org.fenveto.app://callback?rotating_token_nonce=forged"))
        assertEquals("This sign-in was not finished at the identity provider.", forged.await().message())
        assertNull(Clerk.session)
        // The browser: the stand-in identity provider approves and redirects back to the app.
        lateinit var result: kotlinx.coroutines.Deferred<ClerkResult<OAuthResult, ClerkErrorResponse>>
        val url = ssoInBrowser("amara@example.edu") { result = it }
        // The blocking HTTP call runs on the IO dispatcher, off the runBlocking thread the sign-in
        // coroutine also needs.
        val back = withContext(Dispatchers.IO) {
            (URL(url).openConnection() as HttpURLConnection).run {
                // Redirects are not followed, so the 302's Location, a custom-scheme callback, can
                // be read rather than opened.
                instanceFollowRedirects = false
                assertEquals(302, responseCode)
                getHeaderField("Location")
            }
        }
        assertTrue(back, back.startsWith("org.fenveto.app://callback?rotating_token_nonce="))
        // The genuine callback carries the nonce the server issued, so the waiting sign-in
        // completes with a session.
        SsoRedirect.complete(Uri.parse(back))
        assertSignedIn(result.await().value().signIn, amara)
    }

    @Test fun googleOneTap() = runBlocking {
        // With no identity service set, the call fails locally, before any request.
        assertEquals("Google sign-in is not available on this device.", withoutRequest { signInWithGoogleOneTap(true) }.message())
        // With a null account, the identity service reports a cancellation, which is also caught
        // before any request.
        GoogleSignInService.googleIdentity = GoogleIdentityStandIn(Backend.server, null)
        assertEquals("Google sign-in was cancelled.", withoutRequest { signInWithGoogleOneTap(true) }.message())
        GoogleSignInService.googleIdentity = GoogleIdentityStandIn(Backend.server, "daniel@example.edu")
        val oauth = signInWithGoogleOneTap(false).value()
        // resultType is deprecated, so the suppression lets the older field still be checked next
        // to outcome.
        @Suppress("DEPRECATION") assertEquals(ResultType.SIGN_IN, oauth.resultType)
        assertTrue(oauth.outcome is OAuthResult.Outcome.SignIn)
        assertSignedIn(oauth.signIn, daniel)
        // Without transfer, an address with no account is refused; with it, one is opened.
        GoogleSignInService.googleIdentity = GoogleIdentityStandIn(Backend.server, "new.student@example.edu")
        assertEquals("No account uses new.student@example.edu.", signInWithGoogleOneTap(false).message())
        assertEquals("complete", signInWithGoogleOneTap(true).value().signIn?.status)
    }

    @Test fun idToken() = runBlocking {
        // Provider and token are each required and checked locally, one missing at a time.
        assertEquals("Name the provider that issued the ID token.", withoutRequest { signInWithIdToken { token = "gid_x" } }.message())
        assertEquals("An ID token is required.", withoutRequest { signInWithIdToken { provider = IdTokenProvider.GOOGLE } }.message())
        // A token the server did not issue is refused with the same message as a reused one below.
        assertEquals("This Google ID token was not issued to this app.", signInWithIdToken { token = "gid_forged"; provider = IdTokenProvider.GOOGLE }.message())
        val token = Backend.server.issueGoogleIdToken("amara@example.edu")
        val oauth = signInWithIdToken { this.token = token; provider = IdTokenProvider.GOOGLE }.value()
        assertSignedIn(oauth.signIn, amara)
        // The result keeps its sign-in through its own serializer.
        val json = ClerkApi.json.encodeToString(OAuthResult.serializer(), oauth)
        // Encoding and decoding must give an equal object, so no field, the sign-in included, is
        // lost.
        assertEquals(oauth, ClerkApi.json.decodeFromString(OAuthResult.serializer(), json))
        // A token is good once.
        assertEquals("This Google ID token was not issued to this app.", ClerkApi.signIn.authenticateWithGoogle(token).message())
    }

    @Test fun passkey() = runBlocking {
        assertEquals("Passkeys are not available on this device.", withoutRequest { signInWithPasskey(true) }.message())
        val device = CredentialManagerStandIn()
        PasskeyService.credentialManager = device
        // The device manager holds no passkeys yet, so it has nothing to offer.
        assertEquals("No passkey for this app is saved on this device.", signInWithPasskey(true).message())
        device.passkeys += "cred_made_elsewhere"
        // A credential the server never registered is rejected by the server, not on the device.
        assertEquals("This passkey is not registered.", signInWithPasskey(true).message())
        device.passkeys.clear()
        device.passkeys += Backend.server.registerPasskey("daniel@example.edu")
        assertSignedIn(signInWithPasskey(false).value(), daniel)
    }

    @Test fun biometricCredential() = runBlocking {
        // The keystore must be installed before any key is created below.
        KeystoreStandIn.install()
        val action = signInWithLocalCredentialAction("clerk_biometric_none", "daniel@example.edu", "Sign in", "Touch the sensor")
        // An id with no local key fails before any prompt or request.
        assertEquals("This device holds no biometric credential for this account.", withoutRequest { action() }.message())
        val key = BiometricCredentials.keyManager.createKey(BiometricCredentialPolicy())
        assertTrue(BiometricCredentials.keyManager.hasKey(key.localKeyId))
        // The server learns the key's public half under the same local id that the sign-in action
        // sends.
        Backend.server.registerBiometricKey("daniel@example.edu", key.localKeyId, key.publicKey)
        // signIn is a reusable action; it is invoked once with a cancelling prompt and once with
        // an approving one.
        val signIn = signInWithLocalCredentialAction(key.localKeyId, "daniel@example.edu", "Sign in", "Touch the sensor")
        // The user cancels the prompt: no session.
        BiometricCredentials.prompt = BiometricPromptStandIn(false)
        assertEquals("Authentication was cancelled.", signIn().message())
        assertNull(Clerk.session)
        val prompt = BiometricPromptStandIn(true)
        BiometricCredentials.prompt = prompt
        assertSignedIn(signIn().value(), daniel)
        // Only the second prompt object records being shown, once, with the title passed to the
        // action.
        assertEquals(listOf("Sign in"), prompt.shown.toList())
        // A key the service never registered is refused.
        Clerk.signOut()
        val other = BiometricCredentials.keyManager.createKey(BiometricCredentialPolicy())
        // The key exists locally but was never registered, so only the server can refuse it.
        assertEquals("This biometric credential is not registered.", signInWithLocalCredentialAction(other.localKeyId, "daniel@example.edu", "Sign in", "")().message())
        BiometricCredentials.keyManager.deleteKey(other.localKeyId)
        // Deleting the key leaves no stray credential for later tests.
        assertTrue(!BiometricCredentials.keyManager.hasKey(other.localKeyId))
    }

    @Test fun restoreCredentialsMadeOnceSignInOnAFreshStart() = runBlocking {
        val device = CredentialManagerStandIn()
        PasskeyService.credentialManager = device
        // The store is reset so that state left by other tests cannot satisfy "if missing".
        RestoreCredentialStore.reset()
        // Creating a restore credential requires a session and fails without a request when there
        // is none.
        assertEquals("Sign in before creating a restore credential.", withoutRequest { Clerk.restoreCredentialsCreateIfMissing() }.message())
        Backend.signIn("amara@example.edu")
        Clerk.restoreCredentialsCreateIfMissing().value()
        assertEquals(1, device.restoreCredentialsCreated)
        assertEquals(amara, RestoreCredentialStore.read().createdPasskey?.userId)
        // Not created twice: neither by the call nor by the UI's background creation.
        withoutRequest { Clerk.restoreCredentialsCreateIfMissing() }.value()
        // The Unconfined scope runs the background creation in place, so it finishes, with any
        // requests counted, before withoutRequest returns.
        RestoreCredentialCreation.scope = CoroutineScope(Dispatchers.Unconfined)
        withoutRequest { RestoreCredentialCreation.createInBackground() }
        assertEquals(1, device.restoreCredentialsCreated)
        // A fresh start: signed out, the app's files gone, the device's credential (backed up) kept.
        Clerk.signOut()
        // Resetting the store while keeping the device object gives a fresh install whose
        // backed-up credential survives.
        RestoreCredentialStore.reset()
        assertSignedIn(Clerk.restoreCredentialsSignInOnFirstLaunch().value(), amara)
        val state = RestoreCredentialStore.read()
        assertTrue(state.signInAttempted)
        // A first-launch sign-in records both that it was tried and the session it restored.
        assertEquals(Clerk.session?.id, state.restoredSessionId)
        Clerk.signOut()
        assertSignedIn(Clerk.restoreCredentialsSignIn().value(), amara)
        // An explicit create makes a new one; with none on the device there is nothing to sign in with.
        Clerk.restoreCredentialsCreate(isCloudBackupEnabled = false).value()
        // An explicit create ignores the existing credential, so the device count rises to two.
        assertEquals(2, device.restoreCredentialsCreated)
        Clerk.signOut()
        device.restoreCredential = null
        // With the device credential removed, the message is the same as for no saved passkey.
        assertEquals("No passkey for this app is saved on this device.", Clerk.restoreCredentialsSignIn().message())
    }

    @Test fun restoreCredentialCreationStopsOnSignOut() = runBlocking {
        Backend.signIn("amara@example.edu")
        // The creation blocks for a minute, so it is still running when sign-out happens.
        val creation = async { restoreCredentialsSingleFlight(this) { delay(60_000); ClerkResult.Success(Unit) } }
        // RestoreCredentials.creation is set while a creation is in flight; polling it confirms
        // the creation has started.
        withTimeout(10_000) { while (RestoreCredentials.creation == null) delay(10) }
        Clerk.signOut()
        // Signing out ends the in-flight creation as a failure and clears the in-flight marker.
        assertTrue(creation.await() is ClerkResult.Failure)
        assertNull(RestoreCredentials.creation)
    }

    @Test fun cachedClientStateSurvivesARestartAndIsClearedOnSignOut() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The cached device token is dropped, so it is read from storage rather than memory.
        DeviceTokenCache.invalidate()
        Backend.signIn("daniel@example.edu")
        val session = Clerk.session!!
        val deviceToken = StorageHelper.loadValue(StorageKey.DEVICE_TOKEN)
        // A restart: nothing in memory, the SDK initialized again.
        Clerk.activate(null)
        DeviceTokenCache.invalidate()
        Clerk.initialize(app, Clerk.publishableKey)
        assertEquals(session, Clerk.session)
        assertEquals(daniel, Clerk.userFlow.value?.id)
        assertTrue(session.fetchToken() is ClerkResult.Success)
        // The device's client is the same one: the service kept the token the SDK sent.
        assertTrue(deviceToken!!.startsWith("dvt_"))
        // The stored device token is unchanged after the restart, so the device keeps the same
        // client.
        assertEquals(deviceToken, StorageHelper.loadValue(StorageKey.DEVICE_TOKEN))
        // Another environment's state is not used.
        Clerk.activate(null)
        // A different key finds no stored state for itself; initializing again with this key
        // string brings back the stored session.
        Clerk.initialize(app, "another_key")
        assertNull(Clerk.session)
        Clerk.initialize(app, "YOUR_CLERK_PUBLISHABLE_KEY")
        assertEquals(session, Clerk.session)
        Clerk.signOut()
        // Sign-out deletes the cached state, so a later initialize with the same key finds no
        // session.
        assertNull(StorageHelper.loadValue(StorageKey.CACHED_CLERK_STATE))
        Clerk.initialize(app, Clerk.publishableKey)
        assertNull(Clerk.session)
        // The active session: the last one while present, else the previous one, else the only one.
        val a = Session("a", User("u"))
        val b = Session("b", User("u"))
        // The active id "b" is present, so b wins even though a was active before.
        assertEquals(b, Client(listOf(a, b), "b").withResolvedActiveSession(a).currentSession())
        // "gone" matches no session, so the previous session, a, is kept.
        assertEquals(a, Client(listOf(a, b), "gone").withResolvedActiveSession(a).currentSession())
        // With no active id and no previous session, a single session is used.
        assertEquals(b, Client(listOf(b)).withResolvedActiveSession(null).currentSession())
        // Two sessions with no active id and no previous session give no current session.
        assertNull(Client(listOf(a, b)).withResolvedActiveSession(null).currentSession())
    }
}
