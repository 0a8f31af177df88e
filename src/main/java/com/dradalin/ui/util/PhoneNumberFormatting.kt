package com.dradalin.ui.util

import com.dradalin.ui.core.input.PhoneInputUtils

/**
 * [phoneNumber] grouped as the phone field shows it ("+1 (555) 123-4567") when its prefix is a
 * known country's; otherwise as given.
 */
internal fun getFormattedAsPhoneNumberIfPossible(phoneNumber: String): String {
  val raw = PhoneInputUtils().keepDialableCapped(phoneNumber)
  val country = PhoneInputUtils.countryOf(raw) ?: return phoneNumber
  return PhoneInputUtils.format(raw, country.countryShortName)
}
