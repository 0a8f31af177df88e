/*
 * Fills one row of the source sheet with a document icon, the source's title and course code, and
 * an add icon, reading the fields from the JSON source each time it is composed.
 */
package org.fenveto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class SourceSheetRowContent(
    private val source: JSONObject
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        with(rowScope) {
            Icon(Icons.Outlined.Description, null)
            // weight(1f) lets the text column take the row's leftover width, keeping the add icon
            // at the trailing edge.
            Column(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    source.optString("title"),
                    color = ink,
                    maxLines = 2
                )
                // optString returns an empty string when course_code is absent, so the line is
                // then blank rather than throwing.
                Text(
                    source.optString(
                        "course_code"
                    ),
                    color = muted,
                    fontSize = 12.sp
                )
            }
            Icon(Icons.Outlined.Add, null)
        }
    }
}
