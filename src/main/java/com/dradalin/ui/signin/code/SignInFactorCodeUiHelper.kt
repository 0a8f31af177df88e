package com.dradalin.ui.signin.code

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dradalin.api.Clerk
import com.dradalin.api.auth.types.Strategy
import com.dradalin.api.network.model.factor.Factor
import com.dradalin.ui.R
import com.dradalin.ui.core.input.VerificationState

/** What the code view shows for a factor. */
internal object SignInFactorCodeUiHelper {
    @Composable
    fun titleForStrategy(factor: Factor): String =
        when (factor.strategyType) {
            Strategy.PhoneCode -> stringResource(R.string.check_your_phone)
            // The code view serves code strategies; any other reads as the email one.
            else -> stringResource(R.string.check_your_email)
        }

    @Composable
    fun subtitleForStrategy(factor: Factor): String =
        when (factor.strategyType) {
            Strategy.PhoneCode -> stringResource(R.string.enter_code_sent_to_phone)
            else -> stringResource(R.string.enter_code_sent_to_email)
        }

    /** Another method is offered only when the sign-in in progress supports one. */
    fun showUseAnotherMethod(factor: Factor): Boolean =
        Clerk.signIn?.supportedFirstFactors.orEmpty().any { it.strategyType != factor.strategyType }

    /** A new code can be asked for until one is being checked or has passed. */
    fun showResend(factor: Factor, verificationState: VerificationState): Boolean =
        when (factor.strategyType) {
            Strategy.EmailCode,
            Strategy.PhoneCode -> verificationState is VerificationState.Default || verificationState is VerificationState.Error
            else -> false
        }
}
