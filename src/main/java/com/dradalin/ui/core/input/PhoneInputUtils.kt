package com.dradalin.ui.core.input

import android.content.Context
import android.telephony.TelephonyManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import java.util.Locale

/**
 * A country of the phone field: its ISO code ([countryShortName]), name and dial code, and the
 * grouping of the national number ("### ### ####": each # one digit).
 */
data class CountryInfo(
    val countryShortName: String,
    val name: String,
    val dialCode: String,
    val pattern: String = "### ### ####",
) {
    /** The international prefix, e.g. "+44". */
    val phonePrefix: String get() = "+$dialCode"

    /** The country's flag emoji, made of the two regional indicator letters of its code. */
    val flag: String
        get() = countryShortName.uppercase().map { Character.toChars(0x1F1E6 + (it - 'A')).concatToString() }.joinToString("")

    /** How the country shows in the picker: flag, name and prefix. */
    val selectorText: String get() = "$flag $name $phonePrefix"
}

/** Countries, detection and number clean-up for [ClerkPhoneNumberField]. */
class PhoneInputUtils {
    /** Keeps what can be dialled: a leading "+" and digits, at most [MAX_DIGITS] of them (E.164). */
    fun keepDialableCapped(value: String): String {
        val digits = value.filter(Char::isDigit).take(MAX_DIGITS)
        return if (value.trimStart().startsWith("+")) "+$digits" else digits
    }

    companion object {
        const val MAX_DIGITS = 15

        val allCountries: List<CountryInfo> = listOf(
            CountryInfo("US", "United States", "1", "(###) ###-####"),
            CountryInfo("CA", "Canada", "1", "(###) ###-####"),
            CountryInfo("GB", "United Kingdom", "44", "#### ######"),
            CountryInfo("IE", "Ireland", "353", "## ### ####"),
            CountryInfo("FR", "France", "33", "# ## ## ## ##"),
            CountryInfo("DE", "Germany", "49", "### #######"),
            CountryInfo("ES", "Spain", "34", "### ### ###"),
            CountryInfo("PT", "Portugal", "351", "### ### ###"),
            CountryInfo("IT", "Italy", "39", "### ### ####"),
            CountryInfo("NL", "Netherlands", "31", "# ########"),
            CountryInfo("GR", "Greece", "30", "### ### ####"),
            CountryInfo("SE", "Sweden", "46", "## ### ## ##"),
            CountryInfo("NG", "Nigeria", "234", "### ### ####"),
            CountryInfo("GH", "Ghana", "233", "## ### ####"),
            CountryInfo("KE", "Kenya", "254", "### ######"),
            CountryInfo("ZA", "South Africa", "27", "## ### ####"),
            CountryInfo("IN", "India", "91", "##### #####"),
            CountryInfo("CN", "China", "86", "### #### ####"),
            CountryInfo("JP", "Japan", "81", "## #### ####"),
            CountryInfo("AU", "Australia", "61", "### ### ###"),
            CountryInfo("BR", "Brazil", "55", "## #####-####"),
            CountryInfo("MX", "Mexico", "52", "## #### ####"),
        )

        /** The country a field starts with when none is detected. */
        val defaultCountry: CountryInfo = allCountries.first()

        /**
         * The user's country: the mobile network's, else the SIM's, else the device locale's; null
         * when none of them is one of [allCountries].
         */
        fun detectCountry(context: Context): CountryInfo? {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val candidates = listOfNotNull(
                runCatching { telephony?.networkCountryIso }.getOrNull(),
                runCatching { telephony?.simCountryIso }.getOrNull(),
                Locale.getDefault().country,
            )
            return candidates.firstNotNullOfOrNull { iso ->
                allCountries.firstOrNull { it.countryShortName.equals(iso, ignoreCase = true) }
            }
        }

        fun country(code: String): CountryInfo? = allCountries.firstOrNull { it.countryShortName == code }

        /** The country whose prefix starts [number] ("US" among several that share it); null for none. */
        fun countryOf(number: String): CountryInfo? {
            val matches = allCountries.filter { number.startsWith(it.phonePrefix) }
            return matches.firstOrNull { it.countryShortName == "US" } ?: matches.firstOrNull()
        }

        /**
         * [value] ("+" and digits) shown as the country's prefix, a space and the national number
         * grouped by its pattern; digits past the pattern follow ungrouped.
         */
        fun format(value: String, countryCode: String): String {
            val country = country(countryCode) ?: return value
            if (!value.startsWith(country.phonePrefix)) return value
            val national = value.drop(country.phonePrefix.length).filter(Char::isDigit)
            if (national.isEmpty()) return value
            val out = StringBuilder(country.phonePrefix).append(' ')
            var i = 0
            for (c in country.pattern) {
                if (i == national.length) break
                if (c == '#') out.append(national[i++]) else out.append(c)
            }
            out.append(national.drop(i))
            return out.toString()
        }
    }
}

/**
 * Shows the field's raw value ("+15551234567") formatted for [countryCode]
 * ("+1 (555) 123-4567"); the cursor keeps its place among the digits.
 */
fun phoneVisualTransformation(countryCode: String): VisualTransformation = VisualTransformation { text ->
    val raw = text.text
    val formatted = PhoneInputUtils.format(raw, countryCode)
    // Each raw character is kept in order in the formatted text; the rest are separators.
    val toFormatted = IntArray(raw.length + 1)
    var j = 0
    for (i in raw.indices) {
        // A space or other separator typed in the raw value stands where the next character goes.
        if (raw[i].isDigit() || raw[i] == '+') {
            while (j < formatted.length && formatted[j] != raw[i]) j++
            toFormatted[i] = minOf(j, formatted.length)
            j++
        } else {
            toFormatted[i] = minOf(j, formatted.length)
        }
    }
    toFormatted[raw.length] = formatted.length
    val toRaw = IntArray(formatted.length + 1) { pos -> toFormatted.indexOfFirst { it >= pos }.let { if (it < 0) raw.length else it } }
    TransformedText(
        AnnotatedString(formatted),
        object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int = toFormatted[offset.coerceIn(0, raw.length)]
            override fun transformedToOriginal(offset: Int): Int = toRaw[offset.coerceIn(0, formatted.length)]
        },
    )
}
