package com.dradalin.api.sso

/** What an OAuth/SSO flow produced (see [OAuthResult.outcome]). */
enum class ResultType {
    SIGN_IN,
    SIGN_UP,
}
