/*
 * Renders one chat message as a row in a lazy list. The row is aligned and coloured by whether the
 * signed-in account sent it. It is shifted by a per-message drag offset that is shared with the
 * swipe pointer handler and the reply-target state. The body is delegated to PeerMessageContent
 * along with the shared battle, material and error states.
 */
package org.fenveto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.dradalin.api.user.User
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class PeerConversationItem(
    private val items: List<JSONObject>,
    private val group: Boolean,
    private val replyTo: MutableState<JSONObject?>,
    private val account: State<User?>,
    private val scope: CoroutineScope,
    private val battle: MutableState<String?>,
    private val material: MutableState<Material?>,
    private val error: MutableState<String>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list access throws.
        val item = items[index]
        val content = item.optString("content")
        // Only content that parses as a JSON object yields a payload, so plain text such as "hi"
        // gives null here and in attachment.
        val structuredPayload = remember(content) { runCatching { JSONObject(content) }.getOrNull() }
        val attachment = structuredPayload?.optJSONObject("fenvetoAttachment")
        // Study-battle invitations and receipts are embedded as a marker carrying the battle UUID
        val battleMark = remember(content) { Regex("\\[(?:STUDY_BATTLE|BATTLE_RECEIPT):([a-fA-F0-9-]{36})]").find(content) }
        // Groups store the sender under user_id and direct chats under sender_id; a missing field
        // reads as an empty string, so a null account never counts as mine.
        val mine = account.value?.id == item.optString(if (group) "user_id" else "sender_id")
        val messageKey = item.optString("id")
        // The offset is keyed by message id, so a recycled row starts at zero for a new message.
        val dragOffset = remember(messageKey) { mutableFloatStateOf(0f) }
        // Own messages are aligned to the end, others to the start
        Row(
            modifier = Modifier.fillMaxWidth().offset(DragOffset(dragOffset)).pointerInput(item.optString("id"), SwipeToReplyHandler(item, dragOffset, replyTo)),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Surface(shape = RoundedCornerShape(18.dp), color = if (mine) sage else MaterialTheme.colorScheme.surfaceContainer) {
                // The qualified scope picks the class's CoroutineScope, because invoke's
                // LazyItemScope parameter shadows the name.
                PeerMessageContent(mine, battleMark, structuredPayload, attachment, content, replyTo, item, group, this@PeerConversationItem.scope, battle, material, error)()
            }
        }
    }
}
