/*
 * Maps an OAuth outcome onto the forgot-password view state: a sign-in or sign-up becomes the
 * matching Success, and an empty outcome becomes an Error.
 */
package com.dradalin.ui.signin.password.forgot

import com.dradalin.api.sso.OAuthResult
import com.dradalin.api.sso.OAuthResult.Outcome

internal fun ForgotPasswordViewModel.updateSignInWithProviderState(result: OAuthResult) {
  _state.value =
    when (val outcome = result.outcome) {
      is Outcome.SignIn -> ResetPasswordViewState.Success.SignIn(signIn = outcome.signIn)
      is Outcome.SignUp -> ResetPasswordViewState.Success.SignUp(signUp = outcome.signUp)
      Outcome.Empty -> ResetPasswordViewState.Error("Unknown result type")
    }
}
