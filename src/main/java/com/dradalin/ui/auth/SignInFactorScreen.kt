package com.dradalin.ui.auth

/**
 * A factor-method destination: which strategy screen to render for the active sign-in.
 */
internal enum class SignInFactorScreen {
    /**
     * Each entry stands for one strategy screen to render.
     */
    Passkey,
    Password,
    EmailLink,
    Code,
    BackupCode,
    GetHelp,
}
