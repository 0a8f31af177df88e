package com.dradalin.ui.auth

/**
 * Navigation-specific options for the auth flow.
 *
 * @property onDismiss Optional callback invoked when the flow is dismissed.
 * @property onAuthComplete Callback invoked when authentication completes.
 */
internal data class AuthNavOptions(
  val preferGoogleOneTap: Boolean,
  val startSocialOAuthAsSignUp: Boolean,
  val enableRestoreCredentials: Boolean,
  val isDismissible: Boolean,
  val onDismiss: (() -> Unit)?,
  val onAuthComplete: () -> Unit,
)
