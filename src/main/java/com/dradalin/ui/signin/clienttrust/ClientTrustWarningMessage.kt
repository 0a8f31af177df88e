/*
 * Shows the client-trust warning as full-width muted small text inside a dp1 outline, drawn in the
 * theme's input-border colour and shape.
 */
package com.dradalin.ui.signin.clienttrust

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dradalin.ui.R
import com.dradalin.ui.core.dimens.dp1
import com.dradalin.ui.core.dimens.dp12
import com.dradalin.ui.theme.ClerkMaterialTheme

/** Tells the user why a device the account does not know yet is asked for a code. */
@Composable
fun ClientTrustWarningMessage() {
    // Border comes before padding in the chain, so the dp12 space lies inside the outline, between
    // it and the text.
    Text(
        text = stringResource(R.string.client_trust_warning),
        modifier =
            Modifier.fillMaxWidth()
                .border(dp1, ClerkMaterialTheme.computedColors.inputBorder, ClerkMaterialTheme.shape)
                .padding(dp12),
        color = ClerkMaterialTheme.colors.mutedForeground,
        style = ClerkMaterialTheme.typography.bodySmall,
    )
}
