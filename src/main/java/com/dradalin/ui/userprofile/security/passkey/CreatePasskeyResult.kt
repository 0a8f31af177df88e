/*
 * Suspends on the user's passkey creation call and writes the outcome directly into the view
 * model's backing state, logging the resolved message of every failure, whether or not it is then
 * shown.
 */
package com.dradalin.ui.userprofile.security.passkey

import com.dradalin.api.credentials.resolvedCredentialFlowMessage
import com.dradalin.api.credentials.shouldSuppressCredentialFlowError
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.user.User
import com.dradalin.api.user.createPasskey
import com.dradalin.ui.core.log.ClerkLog

/** Creates a passkey for [user] and moves [model] to success, idle (suppressed error) or error. */
internal suspend fun createPasskeyAndReport(user: User, model: UserProfilePasskeyViewModel) {
  // Each branch assigns the state exactly once, replacing whatever the view model held before.
  when (val result = user.createPasskey()) {
    is ClerkResult.Success -> {
      model._state.value = UserProfilePasskeyViewModel.State.Success
    }
    is ClerkResult.Failure -> {
      // The log runs before the suppression check, so suppressed failures are still recorded.
      ClerkLog.e("Failed to create passkey: ${result.resolvedCredentialFlowMessage}")
      model._state.value =
        if (result.shouldSuppressCredentialFlowError) {
          UserProfilePasskeyViewModel.State.Idle
        } else {
          UserProfilePasskeyViewModel.State.Error(result.resolvedCredentialFlowMessage)
        }
    }
  }
}
