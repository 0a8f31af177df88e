package com.dradalin.api.auth.types

/** How a factor is verified; [value] is the strategy's name on the wire. */
enum class Strategy(val value: String) {
    EmailCode("email_code"),
    PhoneCode("phone_code"),
    EmailLink("email_link"),
    Passkey("passkey"),
    Password("password"),
    Totp("totp"),
    BackupCode("backup_code"),
}
