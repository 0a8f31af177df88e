/*
 * Shows one notification from a JSON list as a clickable card in a lazy list, tinted by read
 * state. Its click handler is remembered per item and given the shared scope, revision counter and
 * error state.
 */
package org.fenveto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class NotificationItemContent(
    private val items: List<JSONObject>,
    private val scope: CoroutineScope,
    private val revision: MutableIntState,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside the bounds of items throws.
        val notification = items[index]
        // Keyed on scope and notification only, so swapping the revision or error holders keeps
        // the old handler.
        val markAndNavigate = remember(scope, notification) {
            NotificationClick(scope, notification, revision, error)
        }
        Card(
            onClick = markAndNavigate,
            colors = CardDefaults.cardColors(
                containerColor = if (notification.optBoolean("is_read")) {
                    MaterialTheme.colorScheme.surfaceContainer
                } else {
                    sage
                },
            ),
        ) {
            NotificationCardContent(notification)
        }
    }
}
