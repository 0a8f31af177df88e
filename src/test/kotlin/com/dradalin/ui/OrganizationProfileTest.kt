/*
 * Drives the organization profile screen under Robolectric, signing in as the organization's admin
 * before each test and hosting the view inside a key that can be bumped to rebuild it. Tests click
 * by visible text and wait with a polling helper that flushes snapshot writes and the main looper,
 * then check the screen or the Clerk client's state. The tests run in name order against shared
 * backend state, so the member, invitation and rename tests must come before the leave test, which
 * removes the organization for every later test.
 */
package com.dradalin.ui

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dradalin.api.Clerk
import com.dradalin.ui.organizationprofile.OrganizationProfileView
import kotlinx.coroutines.runBlocking
import org.fenveto.app.Backend
import org.fenveto.app.ComposeHostDeclared
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The organization profile as an app shows it, for amara@example.edu, admin of the stand-in's
 * "Biochem Study Circle" (with daniel@example.edu a member). The tests share the stand-in's
 * state: they run in name order, leaving the organization last.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class OrganizationProfileTest {
    /**
     * Order 0 makes the host rule wrap the compose rule, so it is in place before any content is
     * set and outlasts the composition.
     */
    @get:Rule(order = 0) val host = ComposeHostDeclared()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Counts onComplete calls; the leave test expects exactly one per opening.
     */
    private var completions = 0

    // State the test writes (reopen) reaches the compositions once its change is announced.
    private fun settle(done: () -> Boolean) = compose.waitUntil(15_000) {
        Snapshot.sendApplyNotifications()
        // Idling the main looper runs what coroutines posted back to it, which waitUntil alone
        // would not do.
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    /**
     * Returns a boolean instead of asserting, so it can serve as a settle condition.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) {
        // Waits until a clickable node with this text exists, since tabs and buttons appear only
        // after loading.
        settle { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        // onNode fails unless exactly one clickable node carries the text, so each label clicked
        // must be unique on screen at that moment.
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    /**
     * round is a state that key reads, so calling reopen increments it, and key throws away the
     * old composition and builds a fresh OrganizationProfileView.
     */
    @Before fun openProfile() {
        Backend.signIn("amara@example.edu")
        var round by mutableIntStateOf(0)
        reopen = { round++ }
        compose.setContent { key(round) { OrganizationProfileView(onComplete = { completions++ }) } }
    }

    /**
     * A no-op until openProfile replaces it before any test body runs.
     */
    private var reopen: () -> Unit = {}

    @Test fun a_membersListTheOrganizationsMembers() {
        click("Members")
        settle { shows("Daniel Mensah") }
        compose.onNodeWithText("Amara Okafor").assertExists()
        compose.onNodeWithText("You").assertExists()
        compose.onNodeWithText("daniel@example.edu").assertExists()
    }

    @Test fun b_anInvitationAppearsAfterInviting() {
        click("Members")
        click("Invite members")
        // Exactly one editable field must be on screen here, or onNode fails.
        compose.onNode(hasSetTextAction()).performTextInput("ngozi@example.edu")
        click("Send invitations")
        click("Invitations")
        settle { shows("ngozi@example.edu") }
    }

    @Test fun c_updatingTheNameChangesItOnTheService() {
        click("Update profile")
        // The update view is taken as ready once both of its text fields exist; index 0 is then
        // replaced with the new name.
        settle { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Biochem Society")
        click("Save")
        // Saved once the update view has gone back: no field left, the root shows the new name.
        settle { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() && shows("Biochem Society") }
        // Refreshing reloads the client from the service, so the assertion checks what was stored
        // there, not just local state.
        runBlocking { Clerk.refreshClient() }
        assertEquals("Biochem Society", Clerk.organization?.name)
    }

    @Test fun d_leavingCompletesTheFlowOnce() {
        // The same label is clicked twice, each click waiting for a single clickable node with
        // that text, so leaving takes two steps under one label.
        click("Leave organization")
        click("Leave organization")
        settle { completions > 0 }
        // Idling after the first completion lets any further onComplete call land before the count
        // is checked.
        compose.waitForIdle()
        assertEquals(1, completions)
        assertNull(Clerk.organization)
        // Opened again without an organization, the view completes at once, and once.
        reopen()
        settle { completions > 1 }
        compose.waitForIdle()
        assertEquals(2, completions)
    }
}
