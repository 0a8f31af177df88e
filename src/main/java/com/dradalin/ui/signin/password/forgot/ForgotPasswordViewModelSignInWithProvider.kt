/*
 * Starts an OAuth redirect sign-in from the forgot-password flow and sends the result to a
 * view-model handler on the main dispatcher. A null sign-in, a success and a failure each have
 * their own handler.
 */
package com.dradalin.ui.signin.password.forgot

import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn
import com.dradalin.api.sso.OAuthProvider
import com.dradalin.ui.signin.authenticateWithRedirect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ForgotPasswordViewModel.signInWithProvider(
  signIn: SignIn?,
  provider: OAuthProvider,
  transferable: Boolean,
) {
  if (signIn == null) {
    withContext(Dispatchers.Main) { signInWithProviderNoSignIn() }
    return
  }

  // Only the state updates switch to Dispatchers.Main; this redirect call runs on the caller's
  // dispatcher.
  val authenticateResult = signIn.authenticateWithRedirect(provider, transferable)
  if (authenticateResult is ClerkResult.Success) {
    withContext(Dispatchers.Main) { updateSignInWithProviderState(authenticateResult.value) }
  }
  if (authenticateResult is ClerkResult.Failure) {
    withContext(Dispatchers.Main) { signInWithProviderFailure(authenticateResult) }
  }
}
