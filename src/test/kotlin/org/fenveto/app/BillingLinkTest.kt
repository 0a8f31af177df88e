/*
 * Checks that the billing deep link brings up Billing both when it launches the activity and when
 * it reaches an activity that is already running, through onNewIntent.
 */
package org.fenveto.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** fenveto://billing (the reader's "Manage membership") opens billing, on a cold start and on a new intent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BillingLinkTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * An explicit intent to MainActivity that carries the link as its data.
     */
    private fun link() = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).setData(Uri.parse("fenveto://billing"))

    @Test fun coldStartWithTheLinkOpensBilling() {
        ActivityScenario.launch<MainActivity>(link()).use {
            compose.onNodeWithText("Billing").assertExists()
        }
    }

    @Test fun newIntentWithTheLinkOpensBilling() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Explore the library first").assertExists()
            // The intent is delivered through the instrumentation as it would be to a running
            // activity. The home text is checked first, so the switch to Billing comes from this
            // intent.
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link()) }
            compose.onNodeWithText("Billing").assertExists()
        }
    }
}
