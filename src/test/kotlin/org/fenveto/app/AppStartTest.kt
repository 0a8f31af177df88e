/*
 * Launches MainActivity under Robolectric: one test checks that the first screen is onboarding,
 * the other stores an appearance preference, starts the activity, moves past onboarding and
 * compares a rendered pixel with the dark or light background colour.
 */
package org.fenveto.app

import android.content.Context
import android.graphics.Color
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    /**
     * Launches MainActivity before each test, so the test only has to look for the onboarding
     * text.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnOnboarding() {
        compose.onNodeWithText("Explore the library first").assertExists()
    }
}

/**
 * Native graphics mode makes Robolectric draw real pixels, which the background check reads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppearanceTest {
    /**
     * Empty, because each call launches its own activity after writing the preference.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private fun backgroundWith(appearance: String): Int {
        // commit writes synchronously, so the preference is stored before the activity starts and
        // reads it.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("fenveto-native", Context.MODE_PRIVATE)
            .edit().putString("appearance", appearance).commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Explore the library first").performClick()
            compose.waitForIdle()
            var pixel = 0
            // Samples the centre column 40 pixels above the bottom edge, on the main thread.
            scenario.onActivity { activity -> snapshot(activity).let { pixel = it.getPixel(it.width / 2, it.height - 40) } }
            return pixel
        }
    }

    @Test fun storedDarkRendersDarkAndUnknownRendersLight() {
        assertEquals(darkColors.background.toArgbInt(), backgroundWith("dark"))
        // An unrecognised value such as "sepia" must fall back to the light background.
        assertEquals(appColors.background.toArgbInt(), backgroundWith("sepia"))
    }

    /**
     * Passes Compose's float channels, each in 0..1, to the platform's float argb overload.
     */
    private fun androidx.compose.ui.graphics.Color.toArgbInt() = Color.argb(alpha, red, green, blue)
}
