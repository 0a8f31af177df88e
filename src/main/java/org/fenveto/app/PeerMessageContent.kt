/*
 * Renders one chat message bubble as a composable function object. The caller passes in mutable
 * state holders, and the buttons write back through them: the reply button stores the message in
 * replyTo, the battle button goes through BattleMarkerClick with battle, and the material button
 * fills material or error from a coroutine launched in scope. The layout runs top to bottom: a
 * sender header for other people's messages, then either a join-battle button or a reply preview
 * with body text, then the reply button, any attachment, a receipt label and the material button.
 * fetchMaterial loads a library material by id through StudyApi.
 */
package org.fenveto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A non-null marker replaces the whole text body with a join button and also suppresses the
 * material button, so the two never appear together.
 */
internal class PeerMessageContent(
    private val own: Boolean,
    private val marker: MatchResult?,
    private val envelope: JSONObject?,
    private val media: JSONObject?,
    private val raw: String,
    private val replyTo: MutableState<JSONObject?>,
    private val message: JSONObject,
    private val group: Boolean,
    private val scope: CoroutineScope,
    private val battle: MutableState<String?>,
    private val material: MutableState<Material?>,
    private val error: MutableState<String>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.widthIn(max = 300.dp).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (!own) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        message.optString(if (group) "user_name" else "sender_name"),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp,
                    )
                    // optBoolean is false when the key is absent, so the badge only shows for an
                    // explicit true.
                    if (message.optBoolean("sender_verified")) {
                        Icon(
                            Icons.Outlined.Verified,
                            contentDescription = "Verified administrator",
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(start = 4.dp).size(15.dp),
                        )
                    }
                }
            }
            if (marker != null) {
                TextButton(onClick = BattleMarkerClick(marker, battle)) { Text("Join battle") }
            } else {
                // The preview appears only when fenvetoReply is a JSON object, while the text
                // choice below checks only that the key exists.
                val reply = envelope?.optJSONObject("fenvetoReply")
                if (reply != null) {
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = sage,
                    ) {
                        val replyPreview = reply.optString("text")
                        Column(modifier = Modifier.padding(8.dp)) {
                            Text(
                                replyPreview,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                // Media and reply messages carry their text inside the envelope rather than the raw body.
                val text = if (media == null && envelope?.has("fenvetoReply") != true) raw else envelope?.optString("text") ?: ""
                // Blank text is skipped, so a media-only message shows no empty text block.
                if (text.isNotBlank()) NativeAnswer(text)
            }
            // The whole message object is stored, not just its text, so the composer sees every
            // field of the message being answered.
            TextButton(onClick = { replyTo.value = message }, contentPadding = PaddingValues(0.dp), modifier = Modifier.height(32.dp), content = replyButtonContent)
            if (media != null) NativeAttachmentMessage(media)
            // Receipts are shown only on the user's own messages in direct chats.
            if (own && !group) {
                val receipt = message.optString("receipt")
                // Any receipt other than "read" or "delivered", including a missing one, reads as
                // "Sent".
                val receiptLabel = ((if (receipt == "read")
                    "Read"
                else
                    if (receipt == "delivered")
                    "Delivered"
                else
                    "Sent"))
                Text(
                    receiptLabel,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 11.sp,
                    modifier = Modifier.align(Alignment.End),
                )
            }
            var materialId = message.optString("material_id")
            // org.json's optString turns a JSON null into the literal string "null", so it is
            // mapped back to empty here.
            if (materialId == "null") materialId = ""
            if (marker == null && materialId.isNotBlank()) {
                TextButton(
                    onClick = {
                        scope.launch {
                            try {
                                material.value = fetchMaterial(materialId)
                            } catch (e: Exception) {
                                // An exception with no message falls back to a generic text.
                                error.value = e.message ?: "This material could not be opened."
                            }
                        }
                    },
                ) {
                    // A blank or missing material_title falls back to "Open material".
                    Text(message.optString("material_title").ifBlank { "Open material" })
                }
            }
        }
    }
}

/** The library material a message shares. */
suspend fun fetchMaterial(id: String): Material =
    Material.from(StudyApi.call("library&id=${id.asQuery()}").getJSONObject("material"))
