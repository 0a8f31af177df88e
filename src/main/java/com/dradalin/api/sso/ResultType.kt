package com.dradalin.api.sso

/** What an OAuth flow gave, in its first form; see [OAuthResult.outcome] for the one to use. */
@Deprecated("Use OAuthResult.outcome")
enum class ResultType { SIGN_IN, SIGN_UP }
