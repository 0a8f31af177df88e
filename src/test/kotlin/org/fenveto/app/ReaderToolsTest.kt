/*
 * Drives the reader's review, save and Boss AI actions end to end under Robolectric, with a user
 * signed in before each launch of MainActivity. The UI tests open the library, pick Cell Biology
 * Lecture Notes and wait for its first page before acting, while the review test calls
 * submitReview and StudyApi directly. Paid access is granted per test by adding the session's user
 * id to Backend.server.paidUsers, and the @After step empties that set and closes the scenario, so
 * every test starts unpaid.
 */
package org.fenveto.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToLog
import com.dradalin.api.Clerk
import java.io.ByteArrayOutputStream
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The reader's material actions (reviews, save) and its Boss AI tools, driven from the library. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowPdfRenderer::class, ShadowPdfPage::class])
class ReaderToolsTest {
    // The screens' coroutines resume on the main thread, as in the app (see SignInTest).
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The empty Compose rule launches nothing, so this scenario is what hosts the screens under
     * test.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * onActivity runs its block on the main thread before returning, so the local is set by the
     * time it is returned; every read fetches the activity anew.
     */
    private val activity: MainActivity get() { lateinit var a: MainActivity; scenario.onActivity { a = it }; return a }

    /**
     * The id of Cell Biology Lecture Notes, used for the review queries and for the save test's
     * expected download.
     */
    private val material = "a1b2c3d4-0001-4000-8000-000000000001"

    @Before fun signIn() {
        Backend.signIn("amara@example.edu")
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Emptying paidUsers keeps one test's paid grant from reaching the next test.
     */
    @After fun unpaid() {
        scenario.close()
        Backend.server.paidUsers.clear()
    }

    /**
     * Waits up to 15 s for a node whose text matches exactly or, with substring, in part; on
     * timeout it logs the whole semantics tree under ReaderToolsTest and rethrows, so the failure
     * shows what was on screen.
     */
    private fun waitFor(text: String, substring: Boolean = false) = try {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToLog("ReaderToolsTest")
        throw e
    }

    private fun openReader() {
        compose.onNodeWithText("Explore the library first").performClick()
        waitFor("Cell Biology Lecture Notes")
        compose.onNodeWithText("Cell Biology Lecture Notes").performClick()
        waitFor("Page 1 of 3")
    }

    /**
     * onNode needs exactly one node with a set-text action, so this only works while the chat
     * field is the sole text input.
     */
    private fun ask(question: String) {
        compose.onNode(hasSetTextAction()).performTextInput(question)
        compose.onNodeWithContentDescription("Send document question").performClick()
    }

    /**
     * Through the dialog's own save call: under Robolectric a text field in a dialog window takes
     * focus when the window does and Compose never gets idle, so the dialog itself can't be driven.
     */
    @Test fun aReviewIsStoredAndTheAverageChanges() = runBlocking {
        val reviews = "reviews&material=$material"
        // Before the new review, the material has two reviews averaging 4.5, so their ratings sum
        // to 9.
        assertEquals("4.5 / 2", StudyApi.call(reviews).let { "${it.getDouble("average")} / ${it.getInt("count")}" })
        // saved and saving start at the opposite of their expected values, so the check fails if
        // either callback never fires.
        var saved = false
        var saving = true
        var error = ""
        val cell = Material.from(StudyApi.call("library&id=$material").getJSONObject("material"))
        // The check right after this call expects every callback to have run by the time
        // submitReview returns; the outer spaces of the text are expected to be gone from the
        // stored review.
        submitReview(cell, 1, "  Too short for the exam. ", { saved = true }, { saving = it }, { error = it })
        assertEquals(Triple(true, false, ""), Triple(saved, saving, error))
        val after = StudyApi.call(reviews)
        // 9 plus the new rating of 1 gives 10 over 3 reviews, 3.33…, expected back as 3.3.
        assertEquals("3.3 / 3", "${after.getDouble("average")} / ${after.getInt("count")}")
        // The new review is expected first in the list, marked own and carrying the signed-in
        // user's name.
        val own = after.getJSONArray("reviews").getJSONObject(0)
        assertEquals(listOf(true, 1, "Too short for the exam.", "Amara Okafor"), listOf(own.getBoolean("own"), own.getInt("rating"), own.getString("review"), own.getString("author")))
    }

    @Test fun saveWritesTheMaterialToTheChosenUriAfterTheCountdown() {
        openReader()
        val destination = Uri.parse("content://org.fenveto.test/Cell Biology Lecture Notes.pdf")
        val written = ByteArrayOutputStream()
        // Robolectric's resolver hands anything written to this URI to written instead of a
        // provider.
        shadowOf(activity.contentResolver).registerOutputStream(destination, written)
        compose.onNodeWithText("Save").performClick()
        // Save must start the create-document picker for a result, with the material's title plus
        // .pdf as the suggested name.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("Cell Biology Lecture Notes.pdf", picker.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(destination))
        waitFor("Your download continues in", substring = true)
        // The countdown runs on the test clock, which can end it before the server's wall-clock
        // wait (3 s less 1 s) is over; nothing runs while this thread sleeps.
        Thread.sleep(2_000)
        // First the countdown's overlay must close, then bytes must have arrived and the saving
        // notice be gone.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("A little more room to learn.")).fetchSemanticsNodes().isEmpty() }
        compose.waitUntil(15_000) { written.size() > 0 && compose.onAllNodes(hasText("Saving your material…")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Save failed").assertDoesNotExist()
        // The same material fetched straight from the server, so the saved file must match it byte
        // for byte.
        val expected = URL(Backend.server.origin() + "/api/materials?id=$material").readBytes()
        assertArrayEquals(expected, written.toByteArray())
    }

    @Test fun anUnpaidUserSeesTheGateAndAPaidOneGetsAnAnswer() {
        openReader()
        compose.onNodeWithText("Boss AI").performClick()
        waitFor("Inline library study is included with SyllaPlus", substring = true)
        compose.onNodeWithText("Manage membership").performClick()
        assertEquals(Uri.parse("fenveto://billing"), shadowOf(activity).nextStartedActivity.data)

        // After the grant the test leaves and reopens the material, and only then expects the chat
        // prompt instead of the gate.
        Backend.server.paidUsers.add(Clerk.session!!.user.id)
        compose.onNodeWithContentDescription("Back to library").performClick()
        waitFor("Cell Biology Lecture Notes")
        compose.onNodeWithText("Cell Biology Lecture Notes").performClick()
        waitFor("Page 1 of 3")
        compose.onNodeWithText("Boss AI").performClick()
        waitFor("Ask about this page.")
        ask("What is mitosis?")
        // The sent question gains the current page as a prefix, here Page 1, and the answer quotes
        // it back.
        waitFor("You asked: “Page 1: What is mitosis?”", substring = true)
        compose.onNodeWithText("What is mitosis?").assertExists()
    }

    @Test fun documentChatPrefixesTheCurrentPageUnlessTheQuestionNamesOne() {
        Backend.server.paidUsers.add(Clerk.session!!.user.id)
        openReader()
        compose.onNodeWithContentDescription("Next page").performClick()
        waitFor("Page 2 of 3")
        compose.onNodeWithText("Boss AI").performClick()
        waitFor("Ask about this page.")
        ask("why?")
        waitFor("You asked: “Page 2: why?”", substring = true)
        // Naming a page with pg. 3 drops the prefix, and the answer is expected to mention page 3
        // of 3 in the same node.
        ask("what does pg. 3 say?")
        waitFor("You asked: “what does pg. 3 say?”", substring = true)
        compose.onNode(hasText("page 3 of 3", substring = true) and hasText("You asked: “what does pg. 3 say?”", substring = true)).assertExists()
        // Both questions went into one thread: the second was sent with the first answer's threadId.
        val latest = runBlocking { StudyApi.call("conversations") }.getJSONArray("conversations").getJSONObject(0)
        assertEquals("Cell Biology Lecture Notes", latest.getString("title"))
        // Two questions and two answers make 4 messages in the newest conversation, titled after
        // the material.
        assertEquals(4, latest.getInt("message_count"))
    }
}
