/*
 * Shows one entry of a lazy list as a Card. It looks up the Uri at the given index and passes it,
 * with the shared busy and sources states, to PdfWorkshopCardContent. PdfPageRow builds a new card
 * object on each call and invokes it.
 */
package org.fenveto.app

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PdfWorkshopItemCard(
    private val items: List<Uri>,
    private val busy: MutableState<Boolean>,
    private val sources: MutableState<List<Uri>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val uri = items[index]
        Card {
            PdfWorkshopCardContent(index, uri, busy, sources)
        }
    }
}

/** One source in the workshop's list: its card with Up and Remove. */
@Composable
fun LazyItemScope.PdfPageRow(index: Int, uri: Uri, items: List<Uri>, busy: MutableState<Boolean>, sources: MutableState<List<Uri>>) =
    PdfWorkshopItemCard(items, busy, sources).invoke(this, index)
