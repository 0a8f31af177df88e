/*
 * Keeps four fixed button labels as composable lambdas with a RowScope receiver, matching a
 * Material 3 button's content slot, and each one draws a single Text.
 */
package org.fenveto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas for the account consent screen's buttons. */
object NativeAccountConsentSingletons {
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Back")
    }

    internal val readTermsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Read Terms of Service")
    }

    internal val readPrivacyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Read Privacy Policy")
    }

    /**
     * The label text is written inline here, so changing the wording means editing these lambdas.
     */
    internal val continueToAccountLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Continue to your account")
    }
}
