/*
 * Draws one row of the source list: a numbered file label plus Up and Remove buttons that rewrite
 * the shared sources state. Both buttons are disabled while busy is true, so the list cannot
 * change during a running job.
 */
package org.fenveto.app

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Compose lambda object holding the row's position and shared state; index must still be valid in
 * sources.value when a button fires.
 */
private class PdfWorkshopCardRow(private val index: Int, private val uri: Uri, private val busy: MutableState<Boolean>, private val sources: MutableState<List<Uri>>) : @Composable (ColumnScope) -> Unit {
    @Composable
override fun invoke(it: ColumnScope) {
        Row(Modifier.fillMaxWidth().padding(10.dp)) {
            Text(
                "${index + 1}. ${uri.lastPathSegment?.substringAfterLast('/') ?: "Document"}",
                Modifier.weight(1f),
                maxLines = 2
            )
            TextButton(
                {
                    val next = sources.value.toMutableList()
                    // Up swaps with the previous entry: with [a, b, c] and index 2, removing gives
                    // [a, b], then inserting at 1 gives [a, c, b].
                    val item = next.removeAt(index)
                    next.add(index - 1, item)
                    sources.value = next
                },
                enabled = !busy.value && index > 0,
            ) { Text("Up") }
            TextButton(
                { sources.value = sources.value.filterIndexed { i, _ -> i != index } },
                enabled = !busy.value
            ) { Text("Remove") }
        }
    }
}

@Composable
fun ColumnScope.PdfWorkshopCardContent(index: Int, uri: Uri, busy: MutableState<Boolean>, sources: MutableState<List<Uri>>) =
    PdfWorkshopCardRow(index, uri, busy, sources).invoke(this)
