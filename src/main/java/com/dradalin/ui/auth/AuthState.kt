package com.dradalin.ui.auth

import com.dradalin.api.network.model.factor.Factor

/**
 * The auth flow a screen is part of: whether the flow's start locked the identifier the user gave,
 * and where its navigation goes. A screen shown on its own gets the default: nothing locked and no
 * navigation.
 */
class AuthState(
    val authStartIdentifierLocked: Boolean = false,
    val authStartPhoneNumberLocked: Boolean = false,
    private val onNavigateBack: () -> Unit = {},
    private val onNavigateToAuthStart: () -> Unit = onNavigateBack,
    private val onNavigateToAlternativeMethods: (factor: Factor, isSecondFactor: Boolean) -> Unit = { _, _ -> },
) {
    fun navigateBack() = onNavigateBack()

    /** Back to the flow's start, where the identifier is entered, to change it. */
    fun navigateToAuthStartForIdentifierEdit() = onNavigateToAuthStart()

    /** To the other ways of verifying [factor]'s sign-in. */
    fun navigateToAlternativeMethods(factor: Factor, isSecondFactor: Boolean) = onNavigateToAlternativeMethods(factor, isSecondFactor)
}
