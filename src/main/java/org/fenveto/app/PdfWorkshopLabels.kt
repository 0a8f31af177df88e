/*
 * Holds composable lambdas that each show fixed text for the workshop screen's title, back action,
 * heading and list buttons. The scopes match their slots, RowScope for button content and
 * LazyItemScope for list items, so they can be passed straight in. None of them reads state.
 */
package org.fenveto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val pdfWorkshopTitleLambda: @Composable () -> Unit = { Text("PDF workshop") }

internal val pdfWorkshopBackLambda: @Composable RowScope.() -> Unit = { Text("Back") }

/**
 * Draws the heading in headlineMedium and the description in onSurfaceVariant colour as one
 * lazy-list item.
 */
internal val pdfWorkshopHeadingItemLambda: @Composable LazyItemScope.() -> Unit = {
    Text("Make one study PDF", style = MaterialTheme.typography.headlineMedium)
    Text(
        "Combine photos, screenshots and existing PDF pages in the order you want.",
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

internal val pdfWorkshopAddPdfsLambda: @Composable RowScope.() -> Unit = {
    Text("Add PDFs or images")
}

internal val pdfWorkshopUpLambda: @Composable RowScope.() -> Unit = {
    Text("Up")
}

internal val pdfWorkshopRemoveLambda: @Composable RowScope.() -> Unit = {
    Text("Remove")
}
