/*
 * Tests the billing and gift-cashout screens against the shared stub server, with one student
 * signed in before each test. Each screen is composed directly and awaited until its first content
 * arrives. Purchases are checked through started activities, and deductions through the points in
 * the "me" response.
 */
package org.fenveto.app

import android.app.Application
import android.os.Looper
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dradalin.api.Clerk
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BillingTest {
    @get:Rule(order = 0) val host = ComposeHostDeclared()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Before fun signIn() = Backend.signIn("amara@example.edu")

    /**
     * Composes the billing screen and waits up to 10 seconds for the given text, which shows the
     * catalogue has loaded.
     */
    private fun billing(shows: String = "Monthly") {
        compose.setContent { MaterialTheme(colorScheme = appColors) { NativeBillingScreen(back = {}) } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText(shows).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun catalogueForAChosenRegion() {
        billing()
        compose.onNodeWithText("Billing region", substring = true).performClick()
        compose.onNodeWithText("Nigeria").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("NGN", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Pay by bank transfer").assertExists()
    }

    @Test fun checkoutOpensTheSecureUrlAndStaysUnpaid() {
        billing()
        // The screen's only checkbox must be ticked before subscribing.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).performScrollTo().performClick()
        compose.onNodeWithText("Subscribe to SyllaPlus").performScrollTo().performClick()
        // Each poll first runs the main looper's queued work, so a launch posted by checkout can
        // happen. Peek leaves the started intent in place for the next line to take.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(ApplicationProvider.getApplicationContext<Application>()).peekNextStartedActivity() != null }
        assertTrue(shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity.dataString!!.startsWith("https://"))
        // The screen still shows its unpaid pitch after the https page is launched.
        compose.onNodeWithText("Keep your momentum.").assertExists()
    }

    @Test fun giftCodesMustBeWellFormed() {
        billing()
        // This code is rejected by the form itself, so the redeem button stays disabled.
        compose.onNodeWithText("Gift code").performTextInput("HELLO-123")
        compose.onNodeWithText("Redeem gift code").assertIsNotEnabled()
        // This code passes the form check, so the refusal must come back from the server.
        compose.onNodeWithText("HELLO-123").performTextReplacement("SYLLAGIFT-NOPE")
        compose.onNodeWithText("Redeem gift code").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("That gift code is not valid.").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun giftCardRequestDeductsPoints() {
        val before = runBlocking { StudyApi.call("me").getJSONObject("student").getInt("points") }
        // The balance is passed in and refreshBalance does nothing, so the deduction is checked
        // against the server's "me" figure, not the screen.
        compose.setContent { MaterialTheme(colorScheme = appColors) { NativeGiftCashout(points = before, back = {}, refreshBalance = {}) } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("500 SyllaPoints required").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Delivery email").performTextInput("amara@example.edu")
        compose.onNodeWithText("Request gift card").performScrollTo().performClick()
        compose.onNodeWithText("Submit request").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Request submitted", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The request must cost exactly 500 points, e.g. 1,200 before and 700 after.
        assertEquals(before - 500, runBlocking { StudyApi.call("me").getJSONObject("student").getInt("points") })
    }

    @Test fun aPaidMemberSeesTheirMembership() {
        // Marks the current user as paid on the shared server. Clearing it in finally keeps later
        // tests in this JVM from seeing a paid member.
        Backend.server.paidUsers.add(Clerk.session!!.user.id)
        try {
            billing(shows = "Your SyllaPlus.")
            compose.onNodeWithText("Cancel renewal").performScrollTo().assertExists()
        } finally {
            Backend.server.paidUsers.clear()
        }
    }
}
