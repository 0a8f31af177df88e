package org.fenveto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders one history entry, where each pair holds a role and then its text.
 */
private class ChatMessageContent(private val items: List<Pair<String, String>>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Only the "user" role gets the sage bubble. Any other role is rendered as an answer.
        if (item.first == "user") {
            Text(
                item.second,
                Modifier
                    .fillMaxWidth()
                    .background(sage, RoundedCornerShape(14.dp))
                    .padding(12.dp),
            )
        } else {
            NativeAnswer(item.second)
        }
    }
}
