/*
 * Tests the professional chat screen with one ChatState, which the composable updates and the test
 * reads directly. Each test signs in and composes the chat first, then waits on ChatState fields
 * such as sending and messages while idling the main looper. A recorder shadow fills the recording
 * file on stop and registers its content for the file's FileProvider Uri, so the voice-note path
 * has bytes to read.
 */
package org.fenveto.app

import android.Manifest
import android.os.Looper
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.media.MediaRecorder
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * Robolectric's recorder writes nothing; this one leaves a small "recording" in the output file.
 * Reading a FileProvider Uri here goes through a ParcelFileDescriptor, which this JVM can't open,
 * so the file's content is also registered for its Uri.
 */
@Implements(MediaRecorder::class)
class WritingMediaRecorder : ShadowMediaRecorder() {
    /**
     * After the base stop, writes 2048 bytes that count 0, 1, 2 … and wrap past 127 to -128. It
     * then maps the file's FileProvider Uri, under the package name plus ".updates", to a fresh
     * stream of that file.
     */
    @Implementation
    override fun stop() {
        super.stop()
        val file = File(outputPath).apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.contentResolver).registerInputStreamSupplier(FileProvider.getUriForFile(app, app.packageName + ".updates", file)) { file.inputStream() }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp-mdpi", shadows = [WritingMediaRecorder::class])
class ProfessionalChatTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    // The app's manifest doesn't declare the bare ComponentActivity the compose rule launches.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)
    /**
     * Passed into the composable and read by the waits, so the same instance must serve the whole
     * test.
     */
    private val chat = ChatState()

    @Before fun open() {
        Backend.signIn("amara@example.edu")
        // Runs before each test; sign-in comes first because the user id is read when composing.
        compose.setContent { MaterialTheme { ProfessionalChat(StudyApi.requireUserId(), chat, rememberCoroutineScope(), {}, {}) } }
    }

    /**
     * Idles the main looper on every poll so posted work runs, with a 15-second limit.
     */
    private fun until(what: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); what() }

    /** Text drawn by NativeAnswer (a TextView through Markwon). */
    private fun answers(view: View = compose.activity.window.decorView): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { answers(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun ask(question: String) {
        compose.onNode(hasSetTextAction() and hasText("Ask a question…")).performTextInput(question)
        compose.onNodeWithContentDescription("Send question").performClick()
        // Done when no request is in flight and the last message's role is "assistant".
        until { !chat.sending && chat.messages.lastOrNull()?.first == "assistant" }
        compose.waitForIdle()
    }

    private fun generate(mode: String, button: String, topic: String) {
        compose.onNodeWithText(mode).performClick()
        compose.onNode(hasSetTextAction() and hasText("Topic")).performTextInput(topic)
        compose.onNodeWithText(button).performClick()
        // Any message counts as done here, as long as sending has stopped.
        until { !chat.sending && chat.messages.isNotEmpty() }
        compose.waitForIdle()
    }

    @Test fun questionIsAnsweredAndHistoryReopensIt() {
        ask("Explain photosynthesis in green plants")
        // The answer drawn in a TextView must quote the question and mention its subject.
        assertTrue(answers().any { it.startsWith("You asked: “Explain photosynthesis in green plants”") && "photosynthesis" in it })

        compose.onNodeWithContentDescription("New conversation").performClick()
        compose.onNodeWithText("What are we\nstudying today?").assertExists()
        compose.onNodeWithContentDescription("Conversation history").performClick()
        until { compose.onAllNodes(hasText("Explain photosynthesis in green plants")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Explain photosynthesis in green plants").performClick()
        // Reopening loads both the question and its answer.
        until { chat.messages.size == 2 }
        compose.waitForIdle()
        // The thread's title in the top bar and the question itself.
        assertEquals(2, compose.onAllNodes(hasText("Explain photosynthesis in green plants")).fetchSemanticsNodes().size)
        assertTrue(answers().any { it.startsWith("You asked:") })
    }

    @Test fun attachedMaterialGoesWithTheQuestion() {
        compose.onNodeWithContentDescription("Attach file, library material, or photo").performClick()
        until { compose.onAllNodes(hasText("Cell Biology Lecture Notes")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Cell Biology Lecture Notes").performClick()
        until { chat.source != null }
        assertEquals("a1b2c3d4-0001-4000-8000-000000000001", chat.source!!.getString("id"))
        ask("What are cells made of?")
        // The stand-in's document chat answers from the material whose id was sent.
        assertTrue(chat.messages.last().second, chat.messages.last().second.startsWith("From **Cell Biology Lecture Notes**"))
    }

    @Test fun recordedNoteTranscriptFillsTheInput() {
        // The permission is granted first, so the record button starts recording instead of
        // asking.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithContentDescription("Record a voice note").performClick()
        compose.onNodeWithContentDescription("Stop recording").performClick()
        // Either outcome ends the wait; an error is then used as the assertion message.
        until { chat.input.isNotBlank() || chat.error != null }
        // "2048 bytes" matches the size the recorder shadow writes on stop.
        assertTrue(chat.error ?: chat.input, chat.input.startsWith("Voice note") && "2048 bytes" in chat.input)
        compose.onNodeWithText(chat.input).assertExists()
    }

    @Test fun flashcardsFlipAndMultipleChoiceIsGradedOnTheDevice() {
        generate("Flashcards", "Generate flashcards", "mitochondria respiration")
        compose.onNodeWithText("THINK IT THROUGH").performClick()
        compose.onNodeWithText("THE ANSWER").assertExists()
        assertTrue(answers().any { "is one of the ideas in" in it })
        // Copy gives the set as plain text, not its JSON.
        compose.onNodeWithText("Copy").performClick()
        val copied = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The clipboard text must start with the topic and must not contain the nativeStudySet
        // key.
        assertTrue(copied, copied.startsWith("mitochondria respiration") && "nativeStudySet" !in copied)

        compose.onNodeWithContentDescription("New conversation").performClick()
        generate("MCQ", "Generate MCQs", "mitochondria respiration")
        // The four full-width option buttons (their labels are drawn by NativeAnswer). The first
        // question's correct option is B; A is picked.
        val options = compose.onAllNodes(hasClickAction() and SemanticsMatcher("option") {
            // At w400dp and mdpi, one dp is one pixel, so a full-width option is close to 400 px
            // wide; anything 300 px wide or less is left out.
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.config.getOrNull(SemanticsProperties.Text) == null &&
                it.config.getOrNull(SemanticsProperties.ContentDescription) == null && it.boundsInRoot.width > 300f
        })
        assertEquals(4, options.fetchSemanticsNodes().size)
        options[0].performSemanticsAction(SemanticsActions.OnClick)
        // No wait follows the click, so the feedback must appear at once.
        compose.onNodeWithText("The correct answer is B.").assertExists()
    }

    @Test fun theoryAnswerShowsTheReturnedScore() {
        generate("Theory", "Generate theory questions", "osmosis")
        compose.onNode(hasSetTextAction() and hasText("Your working")).performTextInput("Osmosis is part of osmosis: water moves across a membrane, with one worked example.")
        compose.onNodeWithText("Mark my answer").performSemanticsAction(SemanticsActions.OnClick)
        // The score has arrived once a node containing " / 10 marks" exists.
        until { compose.onAllNodes(hasText(" / 10 marks", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val score = compose.onAllNodes(hasText(" / 10 marks", substring = true)).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].single().text
        // The score needs one decimal place and must not be zero: "7.5 / 10 marks" passes, while
        // "10 / 10 marks" and "0.0 / 10 marks" fail.
        assertTrue(score, Regex("""\d+\.\d / 10 marks""").matches(score) && !score.startsWith("0.0"))
    }
}
