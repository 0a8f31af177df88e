/*
 * Draws one conversation row inside a caller-provided Row: a chat icon, the conversation title and
 * a trailing chevron.
 */
package org.fenveto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class ThreadRowContent(private val row: JSONObject) {
    @Composable
    fun RowScope.ThreadRow() {
        // Both icons pass a null content description, so accessibility services treat them as
        // decorative.
        Icon(Icons.Outlined.ChatBubbleOutline, null, Modifier.size(20.dp))
        // weight(1f) gives the title all width left after the two icons, keeping the chevron at
        // the row's end, and long titles stop at two lines.
        Text(
            row.optString("title"),
            Modifier.weight(1f).padding(14.dp),
            color =
                MaterialTheme.colorScheme
                    .onSurface,
            maxLines = 2
        )
        Icon(Icons.Outlined.ChevronRight, null)
    }
}
