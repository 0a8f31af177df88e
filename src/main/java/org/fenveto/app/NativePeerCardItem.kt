/*
 * Renders one tappable card per peer in a lazy list and opens that peer's chat in a coroutine on
 * tap. The card and both helpers share three state holders: busy is true while a request runs,
 * error holds the failure message, and active receives the opened chat.
 */
package org.fenveto.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class NativePeerCardItem(
    private val items: List<JSONObject>,
    private val coroutineScope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val active: MutableState<JSONObject?>,
    private val error: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val peer = items[index]
        // Remembered per scope and peer, so recomposition reuses one click handler until either
        // changes.
        val openPeerChat: () -> Unit = remember(coroutineScope, peer) {
            { coroutineScope.launch { openPeerChat(busy, peer, active, error) } }
        }
        OutlinedCard(
            onClick = openPeerChat,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp)
        ) { PeerCardContent(peer) }
    }
}

/**
 * Opens the conversation with [peer] by its username (a search result, or a scanned SyllaID); on
 * success it becomes the active chat. A peer with no conversation yet gets one started
 * (openDirectChat, start-direct).
 */
internal suspend fun openPeerChat(
    busy: MutableState<Boolean>,
    peer: JSONObject,
    active: MutableState<JSONObject?>,
    error: MutableState<String>
) {
    busy.value = true; error.value = ""
    // Cancellation is rethrown so the coroutine stops rather than becoming error text; other
    // failures show their message or a fallback.
    try {
        // A reply with no conversation falls through to openDirectChat, which looks the username
        // up and starts one; its own finally and this one both clear busy.
        active.value = StudyApi.call("peer-open", JSONObject().put("username", peer.optString("username")))
            .optJSONObject("conversation") ?: return openDirectChat(peer.optString("username"), busy, error, active)
    }
    catch (e: CancellationException) { throw e }
    catch (e: Exception) { error.value = e.message ?: "This peer could not be opened." }
    finally { busy.value = false }
}

@Composable
internal fun PeerCardContent(peer: JSONObject) {
    Column(Modifier.padding(14.dp)) {
        // A peer without full_name is shown as Student.
        Text(peer.optString("full_name", "Student"), fontWeight = FontWeight.SemiBold)
        Text("@${peer.optString("username")}", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
