/*
 * Shows a checkbox beside an agreement sentence built as an annotated string, with each given URL
 * made into a link around its document's name. The checkbox only reports taps through
 * onCheckedChanged; it shows isChecked as given, so the caller keeps and updates the checked
 * state.
 */
package com.dradalin.ui.signup.completeprofile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import com.dradalin.ui.R
import com.dradalin.ui.core.dimens.dp8
import com.dradalin.ui.theme.ClerkMaterialTheme

/**
 * The consent a sign-up may require: a checkbox and "I agree to the Terms of Service and Privacy
 * Policy", each document a link when its URL is given (and left out of the sentence when not).
 */
@Composable
fun LegalConsentView(
    isChecked: Boolean,
    onCheckedChanged: (Boolean) -> Unit,
    termsOfServiceUrl: String?,
    privacyPolicyUrl: String?,
    modifier: Modifier = Modifier,
) {
    ClerkMaterialTheme {
        // One link style, in the theme's primary colour, serves both links so they look alike.
        val linkStyle = TextLinkStyles(SpanStyle(color = ClerkMaterialTheme.colors.primary))
        val terms = stringResource(R.string.terms_of_service)
        val privacy = stringResource(R.string.privacy_policy)
        val and = stringResource(R.string.and)
        // The sentence is the i_agree_to string, a space, then the terms link, the "and" string
        // padded with spaces, and the privacy link. With neither URL, only the opening words and
        // the space remain.
        val text = buildAnnotatedString {
            append(stringResource(R.string.i_agree_to))
            append(' ')
            termsOfServiceUrl?.let { withLink(LinkAnnotation.Url(it, linkStyle)) { append(terms) } }
            // The joining word is added only when both URLs are present, so a single link never
            // has a dangling "and".
            if (termsOfServiceUrl != null && privacyPolicyUrl != null) append(" $and ")
            privacyPolicyUrl?.let { withLink(LinkAnnotation.Url(it, linkStyle)) { append(privacy) } }
        }
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(dp8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = isChecked,
                onCheckedChange = onCheckedChanged,
                colors = CheckboxDefaults.colors(checkedColor = ClerkMaterialTheme.colors.primary),
            )
            Text(text, color = ClerkMaterialTheme.colors.foreground, style = ClerkMaterialTheme.typography.bodyMedium)
        }
    }
}
