/*
 * Overlays a notice on any content whenever the configured publishable key marks a development
 * instance. The key is read from Clerk each time the box composes, so callers pass no flag for it.
 */
package com.dradalin.ui.core.footer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.dradalin.api.Clerk
import com.dradalin.ui.R
import com.dradalin.ui.core.dimens.dp4
import com.dradalin.ui.theme.ClerkMaterialTheme

/** [content], with a "Development mode" strip along its bottom while the app uses a development instance (a `pk_test_` key). */
@Composable
fun DevelopmentModeWarningBox(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier = modifier) {
        // Content is drawn first, so the strip that is added after it in the Box sits on top.
        content()
        // Only a key with the test prefix shows the strip; any other key leaves the content as it
        // is.
        if (Clerk.publishableKey.startsWith("pk_test_")) {
            // The strip is wrapped in the theme so that the colours and type read below come from
            // it, whatever surrounds the box.
            ClerkMaterialTheme {
                // Background comes before navigationBarsPadding, so the muted band reaches under
                // the system navigation bar while the text stays above it.
                Text(
                    text = stringResource(R.string.development_mode),
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(ClerkMaterialTheme.colors.muted).navigationBarsPadding().padding(dp4),
                    color = ClerkMaterialTheme.colors.danger,
                    style = ClerkMaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
