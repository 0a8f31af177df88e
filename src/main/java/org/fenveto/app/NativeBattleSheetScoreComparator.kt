/*
 * Orders JSON objects by descending score, treating a missing score as zero.
 */
package org.fenveto.app

internal class NativeBattleSheetScoreComparator : Comparator<org.json.JSONObject> {
        override fun compare(a: org.json.JSONObject, b: org.json.JSONObject): Int =
            b.optDouble("score", 0.0).compareTo(a.optDouble("score", 0.0))
    }
