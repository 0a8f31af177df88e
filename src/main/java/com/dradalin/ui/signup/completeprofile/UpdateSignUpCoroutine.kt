/*
 * Builds update parameters for an in-progress sign-up, sends them through a suspending update
 * call, and passes the outcome to the view model on the main dispatcher: the new sign-up on
 * success, or the failure after logging its message.
 */
package com.dradalin.ui.signup.completeprofile

import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.network.serialization.errorMessage
import com.dradalin.api.signup.SignUp
import com.dradalin.api.signup.update
import com.dradalin.ui.core.log.ClerkLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The update itself runs on the caller's coroutine context; only the view model callbacks switch
 * to Dispatchers.Main.
 */
internal suspend fun CompleteProfileViewModel.updateSignUpCoroutine(
    currentSignUp: SignUp,
    firstName: String?,
    lastName: String?,
    legalAccepted: Boolean?,
) {
    val params =
        completeProfileUpdateParams(
            currentSignUp = currentSignUp,
            firstName = firstName,
            lastName = lastName,
            legalAccepted = legalAccepted,
        )
    val updateResponse = currentSignUp.update(params)

    (updateResponse as? ClerkResult.Success)?.let { result ->
        withContext(Dispatchers.Main) { showUpdatedSignUp(result.value) }
    }

    (updateResponse as? ClerkResult.Failure)?.let { result ->
        ClerkLog.e("Failed to update sign up: ${result.errorMessage}")
        withContext(Dispatchers.Main) { showUpdateFailure(result) }
    }
}
