/*
 * Exercises saved settings, notification read-marking, the daily study-round heartbeat, the
 * offline banner and PDF combining under Robolectric. The screen tests start through app(), which
 * signs in with Backend, stores the account-consent flag so the agreement is passed, and opens a
 * tab. They then wait on visible text with waitFor, or read server state back through ApiClient.
 * The heartbeat tests set the seconds studied on the server before the clock moves. The workshop
 * test calls combinePdfSources on cached files with no UI at all.
 */
package org.fenveto.app

import android.content.Context
import android.os.Looper
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings, notifications, the connection banner, the focus heartbeat and the PDF workshop. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowPdfRenderer::class, ShadowPdfPage::class, ShadowPdfDocument::class])
class ToolsTest {
    /**
     * JUnit applies the lower order value as the outer rule, so ComposeHostDeclared wraps the
     * compose rule and is in place before it starts and after it finishes.
     */
    @get:Rule(order = 0) val host = ComposeHostDeclared()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Polls for up to 10 000 ms until at least one semantics node carries the text. With substring
     * set, a phrase inside a longer banner line also matches.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** The app signed in, past the account agreement, on the tab [tab]. */
    private fun app(tab: String): ActivityScenario<MainActivity> {
        Backend.signIn("amara@example.edu")
        // commit() writes synchronously, so the flag is already stored when the activity launches
        // and reads its preferences.
        FenvetoApp.get().prefs.edit().putBoolean("account-consent:11111111-1111-4111-8111-111111111111", true).commit()
        // Returns the scenario so each caller closes it with use, which ends the activity at the
        // end of the test.
        return ActivityScenario.launch(MainActivity::class.java).also {
            // Leaves the opening screen through its library option before switching to the
            // requested tab.
            compose.onNodeWithText("Explore the library first").performClick()
            compose.onNodeWithText(tab).performClick()
        }
    }

    @Test fun savedPreferencesComeBackOnReload() = app("Your space").use {
        compose.onNodeWithText("Settings").performClick()
        waitFor("Your pace. Your preferences.")
        // The form takes input once the saved settings have loaded.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Bank name (optional)") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // performTextReplacement clears the field before typing, so any value loaded from earlier
        // saves is overwritten rather than appended to.
        compose.onNodeWithText("Bank name (optional)").performScrollTo().performTextReplacement("First Study Bank")
        compose.onNodeWithText("Save settings").performScrollTo().performClick()
        waitFor("Your settings are saved.")
        // Leaving and reopening Settings makes the screen load again, so finding the bank name
        // afterwards shows it came back from the saved settings and not from the old form state.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Settings").performClick()
        waitFor("First Study Bank")
    }

    @Test fun tappedNotificationIsMarkedReadOnTheServer() = app("Today").use {
        compose.onNodeWithContentDescription("Notifications").performClick()
        // One whose title no other has (other test classes on this server may add their own).
        val all = runBlocking { ApiClient.getList("/api/notifications")!!.toObjects() }
        // onNodeWithText fails when more than one node matches, so the notification must be both
        // unread and the only one with its title.
        val unread = all.first { !it.optBoolean("is_read") && all.count { other -> other.getString("title") == it.getString("title") } == 1 }
        waitFor(unread.getString("title"))
        compose.onNodeWithText(unread.getString("title")).performClick()
        compose.waitUntil(10_000) {
            // Idling the main looper on each poll runs the work the click posted to the main
            // thread before the server is asked again.
            shadowOf(Looper.getMainLooper()).idle()
            // Fetches the whole list again on each poll and reads is_read for the same id.
            // optBoolean gives false while the field is absent.
            runBlocking { ApiClient.getList("/api/notifications")!!.toObjects() }.first { it.getString("id") == unread.getString("id") }.optBoolean("is_read")
        }
    }

    @Test fun aHeartbeatShowsTheDaysRounds() {
        // 1790 s studied today: the first heartbeat's 30 s complete a round (the goal of 60 minutes is 2 rounds).
        Backend.server.studied("amara@example.edu", 1790)
        app("Today").use {
            waitFor("1 of 2 daily rounds complete")
            compose.onNodeWithText("View study time").performClick()
            // By now the total is 1790 + 30 = 1820 s: one full 1800 s round plus 20 s into the
            // next. That is why the check below looks for the prefix 29: (29:40 left).
            waitFor("+5 SyllaPoints. Your next round has started.")
            // The ring counts the new round, 20 s in.
            compose.onNode(hasText("29:", substring = true)).assertExists()
        }
    }

    @Test fun aHeartbeatAfterTheIdleWindowReportsInactive() {
        Backend.signIn("amara@example.edu")
        lateinit var focus: NativeFocusState
        // The focus state is captured from inside the composition, so the test can read it and
        // change it from outside.
        compose.setContent { focus = rememberNativeFocus(StudyApi.requireUserId()) }
        // Waits for the connection first, so the backdating below is not followed by a fresh
        // interaction from setup.
        compose.waitUntil(10_000) { focus.connected }
        // Moves the last interaction back by one minute more than the idle window. For a 5-minute
        // window that is 6 × 60 000 = 360 000 ms, so the student counts as idle without the test
        // waiting.
        focus.lastInteraction -= (focus.idleMinutes + 1) * 60_000L
        compose.waitUntil(10_000) { focus.paused }
        // An active heartbeat would complete this round; an inactive one leaves it at 1799 s.
        Backend.server.studied("amara@example.edu", 1799)
        // Advances only the compose test clock by 31 s, so the next heartbeat is due without any
        // real waiting.
        compose.mainClock.advanceTimeBy(31_000)
        // Seconds is read after idling the main looper, because the heartbeat's result is applied
        // there.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); focus.seconds == 1799 }
    }

    @Test fun bannerWhileOfflineThenReconnect() {
        var reconnected = 0
        compose.setContent { MaterialTheme { ConnectionStatus(onReconnect = { reconnected++ }) } }
        val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        // The shadow keeps the network callbacks the banner registered. Calling them directly
        // simulates the network dropping and then returning.
        val callbacks = shadowOf(connectivity).networkCallbacks
        // Robolectric's activeNetwork stays non-null here, so the same network object is passed to
        // both onLost and onAvailable.
        callbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        waitFor("You're offline", substring = true)
        callbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        waitFor("Back online", substring = true)
        // Exactly 1 shows that onReconnect fires on the return of the network only, not on the
        // loss.
        assertEquals(1, reconnected)
    }

    @Test fun workshopCombinesPdfsAndHoldsUnpaidToTheCap() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val sample = javaClass.getResourceAsStream("/fenveto/stubs/sample.pdf")!!.readBytes()
        // Six copies of the same sample are written to cacheDir and passed as file URIs, the way
        // picked files would be.
        val sources = List(6) { i -> Uri.fromFile(File(context.cacheDir, "source-$i.pdf").apply { writeBytes(sample) }) }
        val combined = combinePdfSources(context, sources.take(2), null)
        // Two copies combine into 6 pages, so the sample holds 3 pages.
        assertEquals(6, Loader.loadPDF(combined).use { it.numberOfPages })
        // All six copies hold 6 × 3 = 18 pages, which is over the 15 passed as the third argument.
        // Combining therefore throws, with a message that begins by naming that limit.
        val refused = runCatching { combinePdfSources(context, sources, 15) }.exceptionOrNull()
        assertTrue(refused?.message.orEmpty().startsWith("This selection exceeds 15 pages."))
    }
}
