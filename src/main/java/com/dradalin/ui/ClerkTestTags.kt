package com.dradalin.ui

/** Test tags on the SDK's views, so tests and UI automation can find them. */
object ClerkTestTags {
    object Auth {
        /** The social button of the provider whose OAuth strategy is [strategy]. */
        fun socialProviderButton(strategy: String): String = "auth_social_provider_button_$strategy"
    }
}
