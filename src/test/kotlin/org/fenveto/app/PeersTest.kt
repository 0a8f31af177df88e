/*
 * Tests the peers screens, direct chats and study groups against the shared stub server. Each test
 * signs in a student and composes into a bare ComponentActivity, which is registered in the
 * package manager just before the compose rule launches it. Failure cases point the app's backend
 * at a closed port through offline, which restores the server's address afterwards. Message bodies
 * drawn by Android views are read by walking the activity's view tree.
 */
package org.fenveto.app

import android.app.Activity
import android.os.Looper
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowPdfRenderer::class, ShadowPdfPage::class])
class PeersTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** The test host activity is in no manifest here: it is registered before the compose rule starts it. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    /**
     * Sign-in comes before setContent, so the screen loads as this student.
     */
    private fun open(email: String) {
        Backend.signIn(email)
        compose.setContent { MaterialTheme { NativePeersScreen(back = {}, onChatOpen = {}) } }
    }

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Runs [block] with the app's backend at a port where nothing listens, as when the network is down. */
    private fun offline(block: () -> Unit) {
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so connections are refused.
        System.setProperty("fenveto.origin", "http://localhost:" + ServerSocket(0).use { it.localPort })
        // The finally restores the server's address even when an assertion inside the block fails,
        // so later steps and tests are back online.
        try { block() } finally { System.setProperty("fenveto.origin", Backend.server.origin()) }
    }

    private val noConnection = "Could not connect. Check your internet connection and try again."

    /** Texts drawn by Android views (the message bodies are Markwon TextViews). */
    private fun viewTexts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(view: View) {
            if (view is TextView) out += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(compose.activity.window.decorView)
        return out
    }

    @Test fun searchOpensAChatAndASentMessageReachesTheStandIn() {
        open("amara@example.edu")
        compose.onNode(hasSetTextAction()).performTextInput("@lena_f")
        waitFor("Lena Fischer")
        compose.onNodeWithText("Lena Fischer").performClick()
        waitFor("@lena_f")
        // Looks up the direct conversation with this peer through the app's API. singleOrNull
        // gives null while none exists yet, and also when more than one matches.
        fun lena() = runBlocking { StudyApi.call("direct-conversations") }.objects("conversations")
            .singleOrNull { it.getJSONObject("peer").getString("username") == "lena_f" }
        // The main looper is idled on every poll, so work the screen posts there can run while the
        // test waits.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); lena() != null }
        val conversation = lena()!!

        val text = "Shall we compare notes on chapter 3?"
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send message").performClick()
        // The sent text is searched for in the views, because the body is a TextView, not a
        // semantics node.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); viewTexts().any { it.contains(text) } }
        waitFor("Delivered")
        val stored = runBlocking { StudyApi.call("direct-messages&conversation=" + conversation.getString("id")) }
        // The conversation's last stored message must be exactly the typed text.
        assertEquals(text, stored.objects("messages").last().getString("content"))
    }

    @Test fun aChatListThatCannotLoadShowsWhy() {
        // Sign-in happens before going offline, so it still reaches the server; only the list load
        // fails.
        Backend.signIn("amara@example.edu")
        offline {
            compose.setContent { MaterialTheme { NativePeersScreen(back = {}, onChatOpen = {}) } }
            waitFor(noConnection)
            compose.waitForIdle()
            compose.onNodeWithText("Scan SyllaID").assertExists()
        }
    }

    /** The student pages' peers page: a failed load, refresh or join says why and can be tried again. */
    @Test fun theStudentPeersPageShowsFailuresAndTriesAgain() {
        // A load or join has ended when its outcome shows and the loading bar has gone.
        fun settled(text: String) = compose.waitUntil(15_000) {
            // Both must hold together: the outcome text is present and no indeterminate progress
            // indicator remains.
            compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        Backend.signIn("joiner@example.edu")
        offline {
            compose.setContent { MaterialTheme { PeersScreen(onLogout = {}) } }
            settled(noConnection)
            // A refresh while still offline must end in the same error rather than stay loading.
            compose.onNodeWithContentDescription("Refresh").performClick()
            compose.waitForIdle()
            settled(noConnection)
        }
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForIdle()
        settled("Join this study group")
        offline {
            compose.onNodeWithText("Join this study group").performClick()
            // A failed join keeps its button enabled, so it can be tried again.
            waitFor(noConnection)
            compose.onNodeWithText("Join this study group").assertIsEnabled()
        }
    }

    @Test fun aScannedSyllaIdOpensThatPeerAndOtherTextIsRefused() {
        open("amara@example.edu")
        fun scan(contents: String) {
            compose.onNodeWithText("Scan SyllaID").performClick()
            compose.waitForIdle()
            val shadow = shadowOf(compose.activity)
            // Takes the intent the screen started for a result and checks that it targets the
            // barcode scanner's capture activity. The test then answers it as that activity would,
            // with the scanned text in SCAN_RESULT.
            val started = shadow.nextStartedActivityForResult
            assertEquals("com.journeyapps.barcodescanner.CaptureActivity", started.intent.component?.className)
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
        }
        // A code with this prefix opens the named peer.
        scan("fenveto:peer:@ravip")
        waitFor("@ravip")
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Scan SyllaID")
        // The same peer behind a different prefix must be refused with a message.
        scan("syllaboss:peer:@ravip")
        waitFor("This is not a Fenveto peer QR code.")
    }

    /**
     * The group is created through createGroup, which the "New study group" dialog calls: under
     * Robolectric here a Compose dialog that holds a text field never gets idle, so the dialog
     * itself is not driven.
     */
    @Test fun aCreatedGroupIsListedAndJoiningMakesAMember() {
        Backend.signIn("amara@example.edu")
        // nanoTime makes the name differ between runs on the shared server, so the search below
        // finds a single group.
        val name = "Cell cycle crew " + System.nanoTime() % 100000
        // The name is passed with spaces around it, while the list and search below expect it
        // without them.
        runBlocking { createGroup(" $name ", "Mitosis and meiosis practice.") }
        open("daniel@example.edu")
        compose.onNodeWithText("Your course groups").performClick()
        waitFor("Biochem 300 Exam Prep")
        compose.onNode(hasSetTextAction()).performTextInput("Cell cycle")
        waitFor(name)
        compose.onNodeWithText(name).performClick()
        compose.onNodeWithText("Join group").performClick()
        // A member sees the group's chat instead of the join view.
        waitFor("Start the conversation")
        val group = runBlocking { StudyApi.call("groups&q=" + name.asQuery()) }.objects("groups").single()
        assertTrue(group.getBoolean("is_member"))
        // Two members: the creator and the student who just joined.
        assertEquals(2, group.getInt("member_count"))
    }

    @Test fun aSharedMaterialOpensInTheReaderWithItsActions() {
        Backend.signIn("amara@example.edu")
        val daniel = runBlocking { StudyApi.call("direct-conversations") }.objects("conversations")
            .first { it.getJSONObject("peer").getString("username") == "dmensah" }
        // The signed-in student sends a message with a material id attached in the direct
        // conversation found above.
        runBlocking { StudyApi.call(body = JSONObject().put("action", "direct-message").put("conversationId", daniel.getString("id"))
            .put("content", "For Friday").put("materialId", "a1b2c3d4-0001-4000-8000-000000000001")) }
        open("amara@example.edu")
        waitFor("Daniel Mensah")
        compose.onNodeWithText("Daniel Mensah").performClick()
        waitFor("Cell Biology Lecture Notes")
        // onLast picks the last of the nodes showing the title.
        compose.onAllNodesWithText("Cell Biology Lecture Notes").onLast().performClick()
        // "Reviews" shows that the reader opened; going back must return to the chat.
        waitFor("Reviews")
        compose.onNodeWithContentDescription("Back to library").performClick()
        waitFor("@dmensah")
    }

    @Test fun aLibraryMaterialFromTheAttachButtonIsSentAsItsCard() {
        open("amara@example.edu")
        waitFor("Daniel Mensah")
        compose.onNodeWithText("Daniel Mensah").performClick()
        waitFor("@dmensah")
        compose.onNodeWithContentDescription("Attach file or library material").performClick()
        waitFor("Discrete Mathematics Past Questions 2023")
        compose.onNodeWithText("Discrete Mathematics Past Questions 2023").performClick()
        // The attachment is ready to send once its remove control shows.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Remove attachment").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Send message").performClick()
        // The sent material must show as a clickable node that carries its title.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Discrete Mathematics Past Questions 2023") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aSwipedMessageBecomesTheReplyTarget() {
        open("amara@example.edu")
        waitFor("Daniel Mensah")
        compose.onNodeWithText("Daniel Mensah").performClick()
        waitFor("@dmensah")
        waitFor("Daniel Mensah")
        // A 300-pixel rightward swipe lasting 300 ms, starting at the left edge of the first node
        // with the peer's name.
        compose.onAllNodesWithText("Daniel Mensah")[0].performTouchInput {
            swipe(centerLeft, centerLeft + Offset(300f, 0f), 300)
        }
        waitFor("Replying to: ", substring = true)
        compose.onNodeWithContentDescription("Cancel reply").assertExists()
    }
}
