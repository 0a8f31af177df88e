/*
 * Click handler that stores the regex match's first capture group as the selected battle.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableState
import kotlin.text.MatchResult

internal class BattleMarkerClick(
    private val marker: MatchResult,
    private val battle: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        battle.value = marker.groupValues[1]
    }
}
