/*
 * Renders one study group as a clickable outlined card in a lazy list, reading the group's JSON at
 * the given index. Clicking stores that JSON in the shared group state, and the card shows the
 * group's name and member count.
 */
package org.fenveto.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.json.JSONObject

internal class StudyGroupItem(
    private val items: List<JSONObject>,
    private val group: MutableState<JSONObject?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // Keyed on item, so the click handler is rebuilt only when the row's group changes.
        val openGroup = remember(item) { groupCardClick(item, group) }

        OutlinedCard(
            onClick = openGroup,
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.outlinedCardColors(containerColor = Color.Transparent)
        ) {
            // The helper returns a composable lambda, which is invoked here within the card's
            // content.
            groupCardContent(item)()
        }
    }
}

/** Selecting a group shows its conversation when the user is a member, else its join view. */
private fun groupCardClick(item: JSONObject, group: MutableState<JSONObject?>): () -> Unit = { group.value = item }

private fun groupCardContent(item: JSONObject): @Composable () -> Unit = {
    Column(Modifier.padding(16.dp)) {
        Text(item.optString("name"), style = MaterialTheme.typography.titleMedium)
        // A member_count of 1 gives "1 member", while 0 or 3 gives "0 members" or "3 members". A
        // missing count reads as 0.
        Text("${item.optInt("member_count")} member${if (item.optInt("member_count") == 1) "" else "s"}")
    }
}
