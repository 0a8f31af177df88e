package com.dradalin.api.sso

/** A social sign-in provider; [strategy] is its OAuth strategy's name on the wire. */
enum class OAuthProvider(val strategy: String, val providerName: String) {
    GOOGLE("oauth_google", "Google"),
    FACEBOOK("oauth_facebook", "Facebook"),
    APPLE("oauth_apple", "Apple"),
    HUGGING_FACE("oauth_huggingface", "Hugging Face"),
    LINEAR("oauth_linear", "Linear"),
}

/** The provider's name as shown to the user ("Continue with Google"). */
fun getProviderName(provider: OAuthProvider): String = provider.providerName

/**
 * The provider's logo, when the instance's settings give one. The settings that carry logo
 * addresses are not loaded by this SDK build, so there is none and the views draw their bundled
 * icon or the provider's name.
 */
fun getLogoUrl(provider: OAuthProvider): String? = null
