/*
 * Exercises the root's screens with MainActivity launched by the Compose rule for each test,
 * starting from the library entered in the @Before step. Tests check the app's SharedPreferences
 * file fenveto-native directly after acting on the screen. The rendering check draws the window
 * into a bitmap with snapshot, which needs the NATIVE graphics mode set on the class, and PDF
 * pages come from the PDFBox-backed shadows named in @Config.
 */
package org.fenveto.app

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollAction
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The root's screens against the stubs/ server: library, reader, saving, appearance. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowPdfRenderer::class, ShadowPdfPage::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RootScreensTest {
    /**
     * Launches MainActivity before each test and closes it after, so every test begins on the
     * start screen.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read asks the current activity for the prefs file.
     */
    private val prefs get() = compose.activity.getSharedPreferences("fenveto-native", Context.MODE_PRIVATE)

    @Before fun library() {
        // The value of Backend.server is discarded; the line only makes sure it has been evaluated
        // before the library is opened.
        Backend.server
        compose.onNodeWithText("Explore the library first").performClick()
        waitFor("Cell Biology Lecture Notes")
    }

    /**
     * Both wait up to 10 s for an exact-text match, one until it appears and the other until it is
     * gone.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test fun libraryListsAndFiltersTheMaterials() {
        compose.onNodeWithText("Discrete Mathematics Past Questions 2023").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("macroeconomics")
        // Waiting for Cell Biology to vanish makes sure the filter has applied before the absence
        // checks below.
        gone("Cell Biology Lecture Notes")
        compose.onNodeWithText("Introduction to Macroeconomics Summary").assertExists()
        compose.onNodeWithText("Discrete Mathematics Past Questions 2023").assertDoesNotExist()
    }

    @Test fun openingAMaterialRendersItsPageAndPagingMoves() {
        compose.onNodeWithText("Cell Biology Lecture Notes").performClick()
        waitFor("Page 1 of 3")
        val page = "Cell Biology Lecture Notes, page 1. Pinch to zoom."
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription(page)).fetchSemanticsNodes().isNotEmpty() }
        // The drawn page holds ink, not only the white paper.
        compose.waitForIdle()
        val shot = snapshot(compose.activity)
        var dark = 0
        // Samples every second pixel across the width and through the middle three fifths of the
        // height, counting those whose red channel is below 90; on a 720×1280 window that is 360
        // columns over rows 256 to 1022.
        for (x in 0 until shot.width step 2) for (y in shot.height / 5 until shot.height * 4 / 5 step 2) if (Color.red(shot.getPixel(x, y)) < 90) dark++
        assertTrue("rendered page shows text ($dark dark pixels)", dark > 20)

        compose.onNodeWithContentDescription("Next page").performClick()
        waitFor("Page 2 of 3")
        compose.onNodeWithContentDescription("Next page").performClick()
        waitFor("Page 3 of 3")
        compose.onNodeWithContentDescription("Previous page").performClick()
        waitFor("Page 2 of 3")
        // The material actions' words show whole, each on one line.
        for (word in listOf("Share", "Reviews", "Save")) {
            val layout = mutableListOf<TextLayoutResult>()
            // The layout action hands its results to the lambda; single() fails unless exactly one
            // layout came back.
            compose.onNodeWithText(word).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
            assertEquals(word, 1, layout.single().lineCount)
        }
        // Back online, the reader stays on its page.
        val connectivity = compose.activity.getSystemService(ConnectivityManager::class.java)!!
        // Each registered callback sees the active network lost and then regained, as a dropped
        // connection would report it.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!); it.onAvailable(connectivity.activeNetwork!!) }
        waitFor("Back online · refreshing your space")
        // The reader must still show page 2 after the refresh.
        compose.onNodeWithText("Page 2 of 3").assertExists()
        compose.onNodeWithContentDescription("Back to library").performClick()
        waitFor("The library.")
    }

    @Test fun savingAMaterialShowsItUnderSavedForLater() {
        // Bookmarks the first listed material, after which the stored JSON array must hold exactly
        // that one entry.
        compose.onAllNodesWithContentDescription("Save for later")[0].performClick()
        val saved = JSONArray(prefs.getString("saved", "[]"))
        assertEquals(1, saved.length())
        val title = saved.getJSONObject(0).getString("title")
        compose.onNodeWithText("Your space").performClick()
        waitFor("Saved for later")
        compose.onNodeWithText(title).assertExists()
        // The empty-state hint must be absent once something is saved.
        compose.onNodeWithText("Your saved materials live here. Bookmark a read from the library to get started.").assertDoesNotExist()
    }

    @Test fun appearanceControlsSwitchAndPersistTheScheme() {
        compose.onNodeWithText("Your space").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Dark appearance"))
        // onNode needs exactly one toggleable node on screen; it starts off, so dark isn't the
        // starting appearance.
        compose.onNode(isToggleable()).assertIsOff().performClick()
        compose.onNode(isToggleable()).assertIsOn()
        // The choice is written to prefs as dark straight away, with no restart.
        assertEquals("dark", prefs.getString("appearance", null))
        // Choosing the device appearance turns the switch off again and stores system.
        compose.onNodeWithText("Use device appearance").performClick()
        compose.onNode(isToggleable()).assertIsOff()
        assertEquals("system", prefs.getString("appearance", null))
    }
}
