package org.fenveto.app

import com.dradalin.api.Clerk
import com.dradalin.api.auth.signInWithOtp
import com.dradalin.api.network.serialization.ClerkResult
import fenveto.stubs.StubServer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking

/**
 * The stubs/ server for tests and the start command: started once on a free port, with the app's
 * and the SDK's settings pointed at it.
 */
object Backend {
    val log = CopyOnWriteArrayList<String>()
    private val started: StubServer = StubServer.start(0) { line -> log += line; println("[stub] $line") }

    /** The server; each Robolectric sandbox starts its own, so the settings point at this one on every use. */
    val server: StubServer
        get() = started.also {
            System.setProperty("fenveto.origin", it.origin())
            System.setProperty("dradalin.frontend.api", it.origin())
        }

    /** The last one-time code the sign-in stand-in logged for [email]. */
    fun codeFor(email: String): String = log.last { it.startsWith("sign-in code for $email: ") }.substringAfterLast(' ')

    /** Signs in through the SDK with the code the stand-in issued, as a user would. */
    fun signIn(email: String = "amara@example.edu") = runBlocking {
        // Test classes in other Robolectric sandboxes start their own Backend and server and point
        // the (JVM-wide) settings at it: point them back at this one, whose log holds the codes.
        System.setProperty("fenveto.origin", server.origin())
        System.setProperty("dradalin.frontend.api", server.origin())
        val signIn = (Clerk.auth.signInWithOtp { this.email = email } as ClerkResult.Success).value
        check(signIn.attemptFirstFactor(codeFor(email)) is ClerkResult.Success)
    }
}
