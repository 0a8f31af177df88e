/*
 * Starts the app's Compose UI with a color scheme picked from a stored appearance setting, and
 * gives the root composable callbacks that change and persist that setting.
 */
package org.fenveto.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    val prefs = getSharedPreferences("fenveto-native", MODE_PRIVATE)
    setContent {
      // Read from preferences once, defaulting to "system", then kept across recompositions by
      // remember.
      var appearance by remember { mutableStateOf(prefs.getString("appearance", "system")) }
      val systemDark = isSystemInDarkTheme()
      // "system" follows the device theme, "dark" forces dark, and any other value gives light.
      val dark = if (appearance == "system") systemDark else appearance == "dark"
      val colors = if (dark) darkColors else appColors
      MaterialTheme(colorScheme = colors, typography = websiteTypography()) {
        // Each callback sets the state first, which triggers recomposition, then saves it in the
        // background with apply.
        Fenveto(
          dark = dark,
          toggleTheme = { isDark ->
            appearance = if (isDark) "dark" else "light"
            prefs.edit().putString("appearance", appearance).apply()
          },
          followSystem = {
            appearance = "system"
            prefs.edit().putString("appearance", appearance).apply()
          },
        )
      }
    }
  }
}
