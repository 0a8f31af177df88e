/*
 * Sorts country codes alphabetically by their localized country names rather than by the raw
 * codes.
 */
package org.fenveto.app

import java.util.Locale

import kotlin.comparisons.compareValues

internal class CountryNameComparator : Comparator<String> {
    override fun compare(first: String, second: String) =
        compareValues(
            Locale("", first).displayCountry,
            Locale("", second).displayCountry,
        )
}
