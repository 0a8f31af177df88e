package com.dradalin.ui.signup.emaillink

import androidx.compose.runtime.Composable

/** Preview content showing [SignUpEmailLinkView] with a sample e-mail address. */
internal val signUpEmailLinkViewPreview: @Composable () -> Unit =
    @Composable {
      // Start-over is a no-op here, so the preview never navigates.
      SignUpEmailLinkView(emailAddress = "alex@mail.example", onStartOverClick = {})
    }
