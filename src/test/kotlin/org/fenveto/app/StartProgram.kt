package org.fenveto.app

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the stubs/ server, launches MainActivity against it as the
 * launcher does, under Robolectric (the Android host here), and writes what its first screen shows
 * to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    companion object {
        @JvmStatic @BeforeClass fun server() {
            println("Stand-in server: ${Backend.server.origin()} (sign-in codes appear in its log, [stub])")
        }
    }

    @Test fun start() {
        compose.waitForIdle()
        val file = File("target/screens/start.png").apply { parentFile.mkdirs() }
        file.outputStream().use { snapshot(compose.activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: ${file.absolutePath}")
    }
}
