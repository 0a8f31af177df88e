/*
 * Drives the share-a-material form and the student profile screens through MainActivity, then
 * reads the outcome back with StudyApi calls or from Backend's request log. Every test starts
 * signed out and signs in either through Backend or through the sign-in code screen. The form
 * helpers must run in order: shareForm opens the form, pick answers the activity's PDF request
 * with a file, and fillForm completes the fields, typing a prefix into each directory field and
 * choosing its suggestion. Waits let the UI go idle before each look at the node tree.
 */
package org.fenveto.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.dradalin.api.Clerk
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdfwriter.compress.CompressParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The sign-in code field (the SDK view's test tag). */
private const val CODE_FIELD = "clerk.auth.signIn.code"

/** "Share a material" and the student profile (setup wizard, "Your account") against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class UploadProfileTest {
    // Coroutines resume on the main thread after the network calls, as in the app (see SignInTest).
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Holds the PDFs each test picks. JUnit deletes the folder after every test.
     */
    @get:Rule val files = TemporaryFolder()

    @Before fun signedOut() {
        // Backend.server is read before signing out, in the same order StudyApiTest uses. Signing
        // out here means no test inherits the session of the one before.
        Backend.server
        runBlocking { Clerk.signOut() }
    }

    /**
     * Unlike ToolsTest's helper, each poll first runs waitForIdle so pending UI work settles. It
     * matches exact text only.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.waitForIdle(); compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The signed-in student's record as the server returns it, fetched on the test thread.
     */
    private fun me() = runBlocking { StudyApi.call("me").getJSONObject("student") }
    /**
     * Counts upload requests in Backend.log. Comparing the count before and after an action shows
     * whether the form sent anything.
     */
    private fun uploads() = Backend.log.count { it.startsWith("POST /api/upload") }

    /** Signed in as [email], the app open on the "Share a material" form. */
    private fun shareForm(email: String): ActivityScenario<MainActivity> {
        Backend.signIn(email)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The share entry is waited for before it is clicked, because it shows only after the
        // opening screen has been left.
        compose.onNodeWithText("Explore the library first").performClick()
        waitFor("Share a material")
        compose.onNodeWithText("Share a material").performClick()
        waitFor("Someone needs what you know.")
        return scenario
    }

    /** The PDF picker answered with [file]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, file: File) {
        compose.onNodeWithText("Choose a PDF · up to 20 MB").performClick()
        // Clicking the chooser starts an activity for a result, and nothing answers it under
        // Robolectric. The shadow therefore takes that started intent and returns RESULT_OK with
        // the file's URI as its data, as a document picker would.
        scenario.onActivity {
            val shadow = shadowOf(it)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // The button's label changes once a file is held, which confirms the result was delivered.
        waitFor("PDF selected · tap to change")
    }

    /** Types [typed] into the directory field [label] and takes the suggestion [choice]. */
    private fun choose(label: String, typed: String, choice: String) {
        // Typing only a prefix such as Bioch keeps the field's own text different from the
        // suggestion. The next line then finds the suggestion as the single node with that text.
        compose.onNodeWithText(label).performScrollTo().performTextInput(typed)
        compose.onNodeWithText(choice).performScrollTo().performClick()
    }

    private fun fillForm(title: String) {
        // An empty title skips typing, so a test can leave the field blank and check the refusal.
        if (title.isNotEmpty()) compose.onNodeWithText("Title").performTextInput(title)
        choose("Course", "Bioch", "Biochemistry")
        compose.onNodeWithText("Topic").performScrollTo().performTextInput("Enzymes")
        choose("Institution", "Lagos", "University of Lagos")
    }

    @Test fun aSharedPdfReachesTheStandInAndTheVerdictShows() = shareForm("sharer@example.edu").use { scenario ->
        val pdf = files.newFile("notes.pdf").apply { writeBytes(File("stubs/fenveto/stubs/sample.pdf").readBytes()) }
        pick(scenario, pdf)
        fillForm("Enzyme kinetics, worked")
        compose.onNodeWithText("Share material").performScrollTo().performClick()
        waitFor("Your material has been verified and added to the library.")
        // Searches the library by the title. Expecting exactly one result relies on no other test
        // sharing a material with this title.
        val shared = runBlocking { StudyApi.call("library&q=" + "Enzyme kinetics, worked".asQuery()) }.getJSONArray("materials")
        assertEquals(1, shared.length())
        with(shared.getJSONObject(0)) {
            assertEquals("Biochemistry", getString("course"))
            // The Topic typed as Enzymes comes back as course_code. material_type holds Lecture
            // notes, although the test never chose a type.
            assertEquals("Enzymes", getString("course_code"))
            assertEquals("University of Lagos", getString("institution"))
            assertEquals("Lecture notes", getString("material_type"))
        }
    }

    @Test fun aPdfSavedWithCompressedObjectStreamsIsVerified() = shareForm("packer@example.edu").use { scenario ->
        val pdf = files.newFile("packed.pdf")
        // Re-saving with pdfbox's default compression packs objects into compressed object
        // streams. After that, the page dictionaries are no longer readable as plain text.
        Loader.loadPDF(File("stubs/fenveto/stubs/sample.pdf")).use { it.save(pdf, CompressParameters.DEFAULT_COMPRESSION) }
        // Confirms the packing before sharing, so the verification that follows has to handle a
        // file whose pages cannot be found by a plain text scan.
        assertFalse("/Type /Page" in pdf.readText(Charsets.ISO_8859_1))
        pick(scenario, pdf)
        fillForm("Packed enzyme notes")
        compose.onNodeWithText("Share material").performScrollTo().performClick()
        waitFor("Your material has been verified and added to the library.")
    }

    @Test fun aBlankTitleOrA21MbFileIsRefusedOnTheDevice() = shareForm("big.file@example.edu").use { scenario ->
        val big = files.newFile("big.pdf").apply { writeBytes("%PDF-1.4\n".toByteArray() + ByteArray(21 * 1024 * 1024)) }
        pick(scenario, big)
        fillForm(title = "")
        compose.onNodeWithText("Share material").performScrollTo().assertIsNotEnabled()
        // A title of spaces only still keeps the button disabled, so the title is judged after
        // trimming.
        compose.onNodeWithText("Title").performScrollTo().performTextInput("   ")
        compose.onNodeWithText("Share material").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText("Title").performTextReplacement("Huge scan")
        val before = uploads()
        // The button enables once the title is valid, so the size is refused only after the click.
        // The unchanged upload count then shows the refusal happened before any request.
        compose.onNodeWithText("Share material").performScrollTo().assertIsEnabled().performClick()
        waitFor("Choose a file smaller than 20 MB.")
        assertEquals(before, uploads())
    }

    @Test fun theWizardRefusesABadUsernameAndSavesAGoodProfile() = ActivityScenario.launch(MainActivity::class.java).use {
        val email = "fresh.student@example.edu"
        compose.onNodeWithText("Already have an account? Sign in").performClick()
        compose.onNodeWithText("Email address").performTextInput(email)
        compose.onNodeWithText("Send code").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(CODE_FIELD).fetchSemanticsNodes().isNotEmpty() }
        // The code for this address is taken from Backend rather than typed by hand.
        compose.onNodeWithTag(CODE_FIELD).performTextInput(Backend.codeFor(email))
        waitFor("Agree and continue")
        // onNode needs exactly one match, so this relies on the agreement screen having a single
        // checkbox.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).performScrollTo().performClick()
        compose.onNodeWithText("Agree and continue").performScrollTo().performClick()
        waitFor("Make this space yours.")

        // The two-letter username keeps Continue disabled even with a display name filled in.
        compose.onNodeWithText("Username").performTextInput("ab")
        compose.onNodeWithText("Display name").performTextInput("Fresh Student")
        compose.onNodeWithText("Continue").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText("Username").performTextReplacement("fresh_student")
        compose.onNodeWithText("Continue").performScrollTo().assertIsEnabled().performClick()
        waitFor("2 of 2 · Your studies")
        choose("Course", "Comp", "Computer Science")
        choose("Institution", "Ghana", "University of Ghana")
        // The Tag typed here is stored as level, as the check further down expects.
        compose.onNodeWithText("Tag").performScrollTo().performTextInput("exam prep")
        compose.onNodeWithText("Let's go").performScrollTo().performClick()
        waitFor("The library.")

        with(me()) {
            assertEquals("fresh_student", getString("username"))
            assertEquals("Fresh Student", getString("full_name"))
            assertEquals("Computer Science", getString("course"))
            assertEquals("University of Ghana", getString("institution"))
            assertEquals("exam prep", getString("level"))
        }
    }

    @Test fun yourAccountEditsTheProfileOnTheStandIn() {
        Backend.signIn("editor@example.edu")
        // Stores a known profile before launch, so the account screen opens with these values.
        runBlocking { sendProfile("editor_one", "Eddie Editor", "Physics", "University of Nairobi", "finals") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Explore the library first").performClick()
            compose.onNodeWithText("Today").performClick()
            compose.onNodeWithContentDescription("Your account").performClick()
            waitFor("A little about you.")
            // Finds the field by its current value, since it shows the saved name.
            compose.onNodeWithText("Eddie Editor").performTextReplacement("Eddie Edited")
            compose.onNodeWithText("Save").performScrollTo().performClick()
            // Saved, the screen closes back to Today.
            compose.waitUntil(10_000) { compose.waitForIdle(); compose.onAllNodes(hasText("A little about you.")).fetchSemanticsNodes().isEmpty() }
            assertEquals("Eddie Edited", me().getString("full_name"))
            // The username was not edited, so it must survive the save unchanged.
            assertEquals("editor_one", me().getString("username"))
        }
    }
}
