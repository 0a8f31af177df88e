/*
 * Holds three composable lambdas, each rendering LegalConsentView with fixed inputs and a no-op
 * change handler, so the checkbox never leaves the state it is given.
 */
package com.dradalin.ui.signup.completeprofile

import androidx.compose.runtime.Composable

// Sample content rendering LegalConsentView with both links, terms only, and privacy only.
internal object ComposableSingletonsLegalConsentViewKt {
    internal val uncheckedWithBothLinks: @Composable () -> Unit = {
        LegalConsentView(
            isChecked = false,
            onCheckedChanged = {},
            termsOfServiceUrl = "https://example.com/terms",
            privacyPolicyUrl = "https://example.com/privacy",
        )
    }

    /**
     * The only one of the three that passes isChecked as true.
     */
    internal val checkedWithTermsOnly: @Composable () -> Unit = {
        LegalConsentView(
            isChecked = true,
            onCheckedChanged = {},
            termsOfServiceUrl = "https://example.com/terms",
            privacyPolicyUrl = null,
        )
    }

    /**
     * Mirrors the terms-only case: the terms URL is null and the box starts unchecked.
     */
    internal val uncheckedWithPrivacyOnly: @Composable () -> Unit = {
        LegalConsentView(
            isChecked = false,
            onCheckedChanged = {},
            termsOfServiceUrl = null,
            privacyPolicyUrl = "https://example.com/privacy",
        )
    }
}
