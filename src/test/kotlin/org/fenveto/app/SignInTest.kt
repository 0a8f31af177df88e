/*
 * Checks email-code sign-in with Clerk signed out at the start of each test. One test walks the
 * whole app: sign in from the start screen, accept the terms, then sign out from Your space. The
 * other mounts SignInScreen alone through sendCodeTo and enters a wrong code. Both wait for the
 * field tagged CODE before typing, and read Clerk.userFlow to tell whether a user is signed in.
 */
package org.fenveto.app

import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dradalin.api.Clerk
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SignInTest {
    // The screen's coroutines resume after the network calls: on the main thread, as in the app.
    // All tests take the v2 rules for this; the v1 rules resume them unconfined on the network
    // thread, which must not touch the views.
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set only by the onSignedIn callback of the screen that sendCodeTo mounts.
     */
    private var signedIn = false

    /** Signed out, on the sign-in screen: the email typed and sent, until the code field shows. */
    private fun sendCodeTo(email: String): ActivityScenario<MainActivity> {
        Backend.server
        // Each test starts signed out, whatever an earlier test left.
        runBlocking { Clerk.signOut() }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Replaces the activity's content with the sign-in screen alone, so onSignedIn is its only
        // way out.
        scenario.onActivity { it.setContent { MaterialTheme(appColors) { SignInScreen(onBack = {}, onSignedIn = { signedIn = true }) } } }
        compose.onNodeWithText("Email address").performTextInput(email)
        compose.onNodeWithText("Send code").performClick()
        // The code field shows only after sending succeeds; the returned scenario is closed by the
        // caller's use block.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(CODE).fetchSemanticsNodes().isNotEmpty() }
        return scenario
    }

    @Test fun signInAgreeThenSignOutThroughTheApp() {
        Backend.server
        runBlocking { Clerk.signOut() }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Already have an account? Sign in").performClick()
            compose.onNodeWithText("Email address").performTextInput("amara@example.edu")
            compose.onNodeWithText("Send code").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithTag(CODE).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag(CODE).performTextInput(Backend.codeFor("amara@example.edu"))
            // waitForIdle lets the answer's recomposition run while waiting.
            compose.waitUntil(10_000) { compose.waitForIdle(); compose.onAllNodesWithText("Agree and continue").fetchSemanticsNodes().isNotEmpty() }
            // The agree step comes after the code is accepted, so a user with the expected id is
            // already set here.
            assertEquals("11111111-1111-4111-8111-111111111111", Clerk.userFlow.value?.id)
            // The single checkbox-role node is scrolled into view and ticked before Agree and
            // continue.
            compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).performScrollTo().performClick()
            compose.onNodeWithText("Agree and continue").performScrollTo().performClick()
            compose.onNodeWithText("Your space").performClick()
            // Sign out lies below the first screenful of Your space, so the list is scrolled to
            // it.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Sign out"))
            compose.onNodeWithText("Sign out").performClick()
            // Waits for Clerk to drop the user, after which the start screen must be back.
            compose.waitUntil(10_000) { compose.waitForIdle(); Clerk.userFlow.value == null }
            compose.onNodeWithText("Explore the library first").assertExists()
        }
    }

    @Test fun wrongCodeShowsTheErrorAndStaysSignedOut() = sendCodeTo("daniel@example.edu").use {
        // Adds one to each digit modulo 10, so every position differs: 4729 becomes 5830, and 9
        // wraps to 0.
        val wrong = Backend.codeFor("daniel@example.edu").map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        compose.onNodeWithTag(CODE).performTextInput(wrong)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Incorrect code. Try again.").fetchSemanticsNodes().isNotEmpty() }
        // A rejected code leaves no user and never calls onSignedIn.
        assertNull(Clerk.userFlow.value)
        assertFalse(signedIn)
    }

    private companion object {
        /**
         * Test tag of the code field, used both to wait for it and to type into it.
         */
        const val CODE = "clerk.auth.signIn.code"
    }
}
