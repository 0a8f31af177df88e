/*
 * Shows a full-screen, scrollable consent screen that a user passes before reaching their account.
 * A single saveable boolean holds the agreement checkbox and decides whether the accept button
 * works, while the back button and both document links work at any time. The caller supplies both
 * callbacks, so what happens after going back or accepting is decided outside this screen.
 */
package org.fenveto.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun NativeAccountConsent(onBack: () -> Unit, onAccept: () -> Unit) {
    val context = LocalContext.current
    // rememberSaveable keeps the tick through configuration changes such as rotation, so a user
    // who already agreed need not tick again; a new composition starts unticked.
    var checked by rememberSaveable { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize(), color = paper) {
        // The order of modifiers matters: safe-drawing and keyboard insets are applied before
        // scrolling so content stays clear of system bars and the keyboard, and the 28dp padding
        // sits inside the scroll area so it scrolls with the content.
        Column(Modifier.safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(28.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            TextButton(onClick = onBack) { Text("← Back") }
            BrandWordmark()
            Spacer(Modifier.height(30.dp))
            Text("Your space.\nClear terms.", fontFamily = WebsiteDisplay, fontSize = 36.sp, lineHeight = 40.sp)
            Text("Before continuing to your account, please read how Fenveto handles your study materials, rewards and personal information.", color = muted)
            // Each link opens its document in another app through an implicit ACTION_VIEW intent,
            // leaving the checkbox state untouched; opening the documents is not needed to enable
            // accepting.
            TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://consent-docs.example/terms"))) }) { Text("Read the complete Terms of Service") }
            TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://consent-docs.example/privacy"))) }) { Text("Read the complete Privacy Policy") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The callback writes the new value straight into the saved state, which
                // recomposes the checkbox and the accept button together.
                Checkbox(checked = checked, onCheckedChange = { checked = it })
                Text("I agree to the Terms of Service and acknowledge the Privacy Policy.", fontSize = 14.sp)
            }
            Text("Free Boss AI conversations are retained for seven days after the transition notice. SyllaPlus keeps longer study history while membership access remains active.", color = muted, fontSize = 13.sp)
            // Accepting is only possible once the agreement box is ticked
            Button(onClick = onAccept, enabled = checked, modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp)) { Text("Agree and continue") }
        }
    }
}
