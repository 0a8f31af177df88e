package org.fenveto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders one conversation message, where each pair holds a role and then its text; the chat
 * screen's rows (ProfessionalChat.kt) draw their message through it.
 */
internal class ChatMessageContent(private val items: List<Pair<String, String>>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Only the "user" role gets the bubble. Any other role is rendered as an answer
        // (NativeStudyMessage draws a study set, or else the answer through NativeAnswer).
        if (item.first == "user") SelectionContainer {
            Text(
                item.second,
                Modifier
                    .padding(start = 24.dp)
                    .clip(RoundedCornerShape(20.dp, 20.dp, 5.dp, 20.dp))
                    .background(MaterialTheme.colorScheme.primary)
                    .padding(16.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                fontSize = 16.sp,
                lineHeight = 25.sp
            )
        } else {
            NativeStudyMessage(item.second, Modifier.fillMaxWidth().padding(top = 12.dp))
        }
    }
}
