/*
 * Shows the step that waits for an e-mail verification link: a title, an instruction with the
 * address formatted into it, and a start-over text button. They sit centred in a padded,
 * full-width column under the theme.
 */
package com.dradalin.ui.signup.emaillink

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.dradalin.ui.R
import com.dradalin.ui.core.button.standard.ClerkTextButton
import com.dradalin.ui.core.dimens.dp12
import com.dradalin.ui.core.dimens.dp24
import com.dradalin.ui.theme.ClerkMaterialTheme

/**
 * The sign-up step that waits for the user to open the verification link sent to [emailAddress];
 * [onStartOverClick] goes back to the start to use another address.
 */
@Composable
fun SignUpEmailLinkView(emailAddress: String, onStartOverClick: () -> Unit, modifier: Modifier = Modifier) {
    ClerkMaterialTheme {
        Column(
            modifier = modifier.fillMaxWidth().padding(dp24),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(dp12),
        ) {
            Text(stringResource(R.string.check_your_email), color = ClerkMaterialTheme.colors.foreground, style = ClerkMaterialTheme.typography.titleLarge)
            // The address fills the string resource's format argument, so that resource needs one
            // placeholder for it.
            Text(
                stringResource(R.string.use_the_verification_link_sent_to, emailAddress),
                color = ClerkMaterialTheme.colors.mutedForeground,
                style = ClerkMaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            // This is the view's only control; nothing here checks whether the link was opened,
            // and the tap just goes to onStartOverClick.
            ClerkTextButton(text = stringResource(R.string.start_over), onClick = onStartOverClick)
        }
    }
}
