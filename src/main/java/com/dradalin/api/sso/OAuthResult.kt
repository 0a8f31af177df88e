package com.dradalin.api.sso

import com.dradalin.api.signin.SignIn
import com.dradalin.api.signin.SignInSerializer
import com.dradalin.api.signup.SignUp
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so a response that omits either one still decodes; the sign in goes
 * through its own serializer.
 */
@Serializable
data class OAuthResult(
  @Serializable(with = SignInSerializer::class) val signIn: SignIn? = null,
  val signUp: SignUp? = null,
) {
  @Deprecated(
    "Use outcome instead and switch on its cases: Outcome.SignIn (replaces ResultType.SIGN_IN, carries a non-null signIn), Outcome.SignUp (replaces ResultType.SIGN_UP, carries a non-null signUp) and Outcome.Empty (neither was returned; resultType reports this as SIGN_UP)."
  )
  val resultType: ResultType
    get() = if (signIn != null) ResultType.SIGN_IN else ResultType.SIGN_UP

  /**
   * A checked OAuth/SSO result outcome.
   *
   * The server may return a sign-in attempt, a sign-up attempt, or neither. [outcome] makes that
   * state exhaustive while [resultType] keeps reporting the neither case as SIGN_UP.
   */
  val outcome: Outcome
    get() =
      when {
        // Sign in is checked first, so when the server returns both, the result is SignIn and the
        // sign up is not exposed here; this matches the order resultType uses.
        signIn != null -> Outcome.SignIn(signIn)
        // Reached only when signIn is null.
        signUp != null -> Outcome.SignUp(signUp)
        else -> Outcome.Empty
      }

  /**
   * Result of an OAuth/SSO flow. Switch on this instead of [OAuthResult.resultType]: the sealed
   * type replaces the deprecated [ResultType] and adds the [Empty] case the deprecated
   * [OAuthResult.resultType] silently maps to SIGN_UP.
   */
  sealed interface Outcome {
    /** The OAuth flow completed a sign-in (replaces `ResultType.SIGN_IN`); carries the sign in. */
    data class SignIn(val signIn: com.dradalin.api.signin.SignIn) : Outcome

    /** The OAuth flow started a sign-up (replaces `ResultType.SIGN_UP`); carries the sign up. */
    data class SignUp(val signUp: com.dradalin.api.signup.SignUp) : Outcome

    /**
     * The server returned neither a sign in nor a sign up.
     * [OAuthResult.outcome] never throws; it reports this state so your `when` stays exhaustive.
     */
    data object Empty : Outcome
  }
}
