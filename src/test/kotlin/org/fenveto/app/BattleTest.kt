/*
 * Exercises the battle screens against the shared stub server. Each test signs in the same
 * student. Battles are then set up either through the UI or by calling the server's mobile API
 * directly with another student's token. tokenOf holds another student's session only long enough
 * to read a token, so the app always acts as the first student while callAs acts for someone else.
 * Points are read through the app's own API before and after a step to check stakes.
 */
package org.fenveto.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dradalin.api.Clerk
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.session.fetchToken
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BattleTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so its setup is in place before anything is
     * composed.
     */
    @get:Rule(order = 0) val host = ComposeHostDeclared()
    @get:Rule(order = 1) val compose = createComposeRule()

    private val direct = "c0ffee00-0001-4000-8000-0000000000c1" // Amara and Daniel
    private val group = "b7e1f0aa-0001-4000-8000-00000000000a"  // Amara and Ravi
    /**
     * Passed as the only fighter id when another student creates a battle in these tests.
     */
    private val amara = "11111111-1111-4111-8111-111111111111"

    @Before fun signIn() = Backend.signIn("amara@example.edu")

    /** A backend token of another student, taken without leaving Amara's session in the app. */
    private fun tokenOf(email: String): String {
        // The token is read while the other student's session is current, and the also block signs
        // the default student back in before the token is returned.
        Backend.signIn(email)
        return runBlocking { (Clerk.session!!.fetchToken() as ClerkResult.Success).value.jwt }
            .also { Backend.signIn("amara@example.edu") }
    }

    /** What that student's app would send to the stand-in. */
    private fun callAs(token: String, resource: String, body: JSONObject? = null): JSONObject {
        // The resource is appended unencoded, so callers can add query parameters after it, as in
        // "groups&join=…" or "battle&id=…".
        val connection = URL(Backend.server.origin() + "/api/mobile?resource=" + resource).openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        // A body turns the call into a JSON POST; without one the connection stays a GET.
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Any status of 300 or more fails the check with the error body as its message, so a
        // refused call stops the test with the server's reason.
        val ok = connection.responseCode < 300
        val text = (if (ok) connection.inputStream else connection.errorStream).bufferedReader().readText()
        check(ok) { text }
        return JSONObject(text)
    }

    /**
     * Returns the new battle's id. The title defaults to one built from the mode, e.g. "Cell cycle
     * theory", and the target defaults to the direct conversation.
     */
    private fun create(token: String, mode: String, count: Int, stake: Int, fighter: String, title: String = "Cell cycle $mode", target: String = direct) = callAs(token, "library",
        JSONObject().put("action", "battle-create").put("target", target).put("title", title).put("mode", mode)
            .put("count", count).put("stake", stake).put("fighterIds", JSONArray().put(fighter))).getString("id")

    private fun sheet(battle: String = "", target: String = direct) =
        compose.setContent { MaterialTheme(colorScheme = appColors) { NativeBattleSheet(target, battle) {} } }

    /**
     * Fails with a timeout if no node shows the text within 15 seconds; with substring set, text
     * that only contains it also matches.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Texts drawn by Android views in every window (NativeAnswer is a Markwon TextView; the sheet is its own window). */
    private fun viewTexts(): List<String> {
        // The list of root views is a private field of the WindowManagerGlobal singleton, so it is
        // reached by reflection, with one root for each window.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val roots = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>
        fun walk(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
            else -> emptyList()
        }
        return roots.filterIsInstance<View>().flatMap(::walk)
    }

    private fun points() = runBlocking { StudyApi.call("me") }.getJSONObject("student").getInt("points")

    @Test fun createWithTwoFriendsListsTheBattleInTheLobby() {
        // A third student joins the group first, so the invite list has two friends to pick.
        callAs(tokenOf("lena@example.edu"), "groups&join=$group")
        compose.setContent { MaterialTheme(colorScheme = appColors) { PeerConversation(group, "Biochem 300 Exam Prep", true) {} } }
        compose.onNodeWithText("Battles").performClick()
        compose.onNodeWithText("Start a friendly battle").performClick()
        compose.onNode(hasSetTextAction() and hasText("Topic")).performTextInput("Enzyme kinetics")
        // Course material is picked from the source sheet.
        compose.onNodeWithText("Use course material").performScrollTo().performClick()
        waitFor("Cell Biology Lecture Notes")
        compose.onNodeWithText("Cell Biology Lecture Notes").performClick()
        waitFor("Remove material")
        waitFor("Lena Fischer")
        waitFor("Ravi Patel")
        // The node list is fetched again for each index because each click recomposes the sheet.
        // Scrolling first lets toggles below the fold be clicked, and every toggle is switched
        // once.
        compose.onAllNodes(isToggleable()).fetchSemanticsNodes().indices.forEach { compose.onAllNodes(isToggleable())[it].performScrollTo().performClick() }
        compose.onNodeWithText("Create and invite").performScrollTo().performClick()
        waitFor("Waiting for an opponent", substring = true)
        compose.onNodeWithText("Ravi Patel · invited").assertExists()
        compose.onNodeWithText("Lena Fischer · invited").assertExists()
        compose.onNodeWithContentDescription("All battles").performClick()
        waitFor("Enzyme kinetics")
        // The count was never changed here, so the listing shows the starting count of 5.
        compose.onNodeWithText("5 questions · Lobby").assertExists()
    }

    @Test fun aBlankTopicOrZeroQuestionsIsRefused() {
        sheet()
        compose.onNodeWithText("Start a friendly battle").performClick()
        waitFor("Daniel Mensah")
        // Exactly one opponent is picked, so the topic is the only thing left to refuse on.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Create and invite").performScrollTo().assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Topic")).performTextInput("   ")
        compose.onNodeWithText("Create and invite").assertIsNotEnabled()
        // Four presses are expected to bring the starting count of 5 down to 1, where the minus
        // button must then be disabled.
        repeat(4) { compose.onNodeWithContentDescription("Fewer questions").performClick() }
        compose.onNodeWithText("1 questions").assertExists()
        compose.onNodeWithContentDescription("Fewer questions").assertIsNotEnabled()
        // Text input appends, so the topic becomes "   Mitosis", which is no longer blank and
        // enables the button.
        compose.onNode(hasSetTextAction() and hasText("Topic", substring = true)).performTextInput("Mitosis")
        compose.onNodeWithText("Create and invite").assertIsEnabled()
    }

    @Test fun joiningDeductsTheStake() {
        // The battle is created before the first read, so only the join can change the points
        // between the two reads.
        val battle = create(tokenOf("daniel@example.edu"), "theory", 2, 50, amara)
        val before = points()
        sheet(battle)
        waitFor("Join · 50 points")
        compose.onNodeWithText("Join · 50 points").performClick()
        waitFor("Question 1 of 2")
        // Joining must subtract exactly the stake, e.g. 1,200 points before and 1,150 after.
        assertEquals(before - 50, points())
    }

    @Test fun anotherBattleOpensWithoutTheAnswersOfTheOneBefore() {
        val ravi = tokenOf("ravi@example.edu")
        // Two single-question, zero-stake battles are created in the group, and the signed-in
        // student joins each one through the app's API. Only the first id is kept; the second is
        // reached from the list.
        val first = listOf("Glycolysis theory", "Osmosis theory").map { title ->
            create(ravi, "theory", 1, 0, amara, title, group).also { battle ->
                runBlocking { StudyApi.call(body = JSONObject().put("action", "battle-join").put("target", group).put("battleId", battle)) }
            }
        }.first()
        sheet(first, group)
        waitFor("Question 1 of 1")
        compose.onNode(hasSetTextAction()).performTextInput("Glucose splits into two pyruvates.")
        waitFor("1 answered")
        compose.onNodeWithContentDescription("All battles").performClick()
        waitFor("Osmosis theory")
        compose.onNodeWithText("Osmosis theory").performClick()
        waitFor("Question 1 of 1")
        // The second battle must start with none of the first battle's typed answers.
        compose.onNodeWithText("0 answered").assertExists()
    }

    @Test fun anAnsweredChoiceRoundShowsTheCorrectAnswerInReview() {
        val daniel = tokenOf("daniel@example.edu")
        val battle = create(daniel, "mcq", 1, 0, amara)
        runBlocking { StudyApi.call(body = JSONObject().put("action", "battle-join").put("target", direct).put("battleId", battle)) }
        // questions_json is a JSON string inside the battle object, so it is parsed again to reach
        // the first question and its correct option index.
        val question = JSONArray(callAs(daniel, "battle&id=$battle").getJSONObject("battle").getString("questions_json")).getJSONObject(0)
        val right = question.getInt("correctOptionIndex")
        Thread.sleep(3_300) // the round clock's start
        // The other student answers wrong on purpose: (right + 1) % 4 never equals right, e.g. 3
        // becomes 0.
        callAs(daniel, "library", JSONObject().put("action", "battle-round").put("target", direct).put("battleId", battle).put("index", 0).put("answer", (right + 1) % 4))
        sheet(battle)
        waitFor("Question 1 ·", substring = true)
        // Option buttons have no text or description of their own, so this matcher separates them
        // from the labelled buttons; index right then clicks the correct option.
        val unlabelled = SemanticsMatcher("an option button") {
            it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null
        }
        compose.onAllNodes(hasClickAction() and unlabelled)[right].performScrollTo().performClick()
        waitFor("Round 1 results")
        compose.waitForIdle()
        val correct = question.getJSONArray("options").getString(right)
        // The review line is drawn by a TextView, not a semantics node, so it is found by walking
        // the views. On failure, the message lists every view text.
        assertTrue(viewTexts().toString(), viewTexts().any { it == "Correct answer: $correct" })
    }

    @Test fun submitThenGradeShowsTheRankedResults() {
        val daniel = tokenOf("daniel@example.edu")
        // Here the signed-in student creates the battle through the app, so this student is the
        // host whose report is opened below.
        val battle = runBlocking {
            StudyApi.call(body = JSONObject().put("action", "battle-create").put("target", direct).put("title", "Mitosis theory")
                .put("mode", "theory").put("count", 1).put("stake", 0).put("fighterIds", JSONArray().put("22222222-2222-4222-8222-222222222222")))
        }.getString("id")
        // The other student joins and submits one answer, keyed by question index "0", before the
        // sheet opens, so the report already has someone to rank.
        callAs(daniel, "library", JSONObject().put("action", "battle-join").put("target", direct).put("battleId", battle))
        callAs(daniel, "library", JSONObject().put("action", "battle-submit").put("target", direct).put("battleId", battle)
            .put("answers", JSONObject().put("0", "Mitosis divides a cell.")))
        sheet(battle)
        waitFor("Question 1 of 1")
        // Before the battle ends, the host's report ranks those who have submitted.
        compose.onNodeWithText("View formal battle report").performScrollTo().performClick()
        waitFor("1. Daniel Mensah")
        compose.onNode(hasSetTextAction()).performTextInput("Mitosis is part of the cell cycle: prophase, metaphase, anaphase and telophase divide the copied chromosomes, for example in skin cells.")
        compose.onNodeWithText("Submit answers").performScrollTo().performClick()
        waitFor("Grade solutions")
        compose.onNodeWithText("Grade solutions").performScrollTo().performClick()
        waitFor("1. ", substring = true)
        // The ranks are rebuilt from the server's participants by descending score. Each must show
        // as "1. name", "2. name" in that order, with exactly two participants.
        val ranked = runBlocking { StudyApi.call("battle&id=$battle") }.objects("participants").sortedByDescending { it.getDouble("score") }
        ranked.forEachIndexed { index, person ->
            compose.onNodeWithText("${index + 1}. ${person.getString("user_name")}").assertExists()
        }
        assertEquals(2, ranked.size)
    }
}
