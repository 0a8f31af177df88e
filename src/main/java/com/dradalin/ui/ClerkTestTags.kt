package com.dradalin.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId

/** Test tags on the SDK's views, so tests and UI automation can find them. */
object ClerkTestTags {
    object Auth {
        /** The social button of the provider whose OAuth strategy is [strategy]. */
        fun socialProviderButton(strategy: String): String = "auth_social_provider_button_$strategy"
    }
}

/** Exposes the SDK's test tags under this node as Android resource ids, for UI automation outside Compose. */
fun Modifier.clerkTestTagsAsResourceIds(): Modifier = semantics { testTagsAsResourceId = true }
