/*
 * Maps a sign-in factor's strategy to an optional drawable and a localized action label. Both
 * methods switch on factor.strategyType and return null for strategies they don't list, so callers
 * can skip the icon or label. actionText also inserts the factor's safeIdentifier when one is
 * present.
 */
package com.dradalin.ui.util

import android.content.Context
import com.dradalin.api.auth.types.Strategy
import com.dradalin.api.network.model.factor.Factor
import com.dradalin.ui.R

internal class TextIconHelper {
  /**
   * Totp and BackupCode get labels in actionText but no icon here, so they return null.
   */
  fun iconResource(factor: Factor): Int? {
    return when (factor.strategyType) {
      Strategy.PhoneCode -> R.drawable.ic_sms
      Strategy.EmailCode,
      Strategy.EmailLink -> R.drawable.ic_email
      Strategy.Passkey -> R.drawable.ic_fingerprint
      Strategy.Password -> R.drawable.ic_lock
      else -> null
    }
  }

  fun actionText(factor: Factor, context: Context): String? {
    return when (factor.strategyType) {
      Strategy.PhoneCode -> {
        val phoneNumber = factor.safeIdentifier
        // A null or blank identifier selects the generic string; otherwise the number goes through
        // getFormattedAsPhoneNumberIfPossible before substitution.
        if (phoneNumber.isNullOrBlank()) {
          context.getString(R.string.send_sms_code)
        } else {
          context.getString(R.string.send_sms_code_to_phone, getFormattedAsPhoneNumberIfPossible(phoneNumber))
        }
      }
      Strategy.EmailCode -> {
        val email = factor.safeIdentifier
        if (email.isNullOrBlank()) context.getString(R.string.email_code) else context.getString(R.string.email_code_to_email, email)
      }
      Strategy.EmailLink -> {
        val email = factor.safeIdentifier
        // Without an address, the same send_email_to template is filled with the generic
        // email_address string instead.
        if (email.isNullOrBlank()) {
          context.getString(R.string.send_email_to, context.getString(R.string.email_address))
        } else {
          context.getString(R.string.send_email_to, email)
        }
      }
      Strategy.Passkey -> context.getString(R.string.sign_in_with_your_passkey)
      Strategy.Password -> context.getString(R.string.sign_in_with_your_password)
      Strategy.Totp -> context.getString(R.string.use_your_authenticator_app)
      Strategy.BackupCode -> context.getString(R.string.use_a_backup_code)
      else -> null
    }
  }
}
