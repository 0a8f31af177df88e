package org.fenveto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.json.JSONObject

internal class PeersScreenItem(
    private val items: List<JSONObject>,
    private val group: androidx.compose.runtime.MutableState<Pair<String, String>?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, because the list is indexed directly.
        val item = items[index]
        // Keyed on item so the click handler is rebuilt only when this row's object changes, not
        // on every recomposition.
        val openGroup = remember(item) { peersCardClick(item, group) }

        OutlinedCard(
            onClick = openGroup,
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.outlinedCardColors(containerColor = Color.Transparent)
        ) {
            peersCardContent(item)()
        }
    }
}
