package com.dradalin.ui.userprofile.security.passkey

/** What the menu of a passkey row offers. */
enum class PasskeyActions { Rename, Remove }
