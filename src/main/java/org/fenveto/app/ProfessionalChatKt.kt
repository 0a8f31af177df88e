/*
 * Builds the chat header row for a selected document and gathers small helpers that read or write
 * Compose MutableState holders, launch coroutines and move the chat list. The header reads the
 * page and line states to pick its passage label, sets the picker flag when tapped and clears the
 * source along with both states when closed. The helpers that start work (sharing, study items,
 * scrolling) launch on the caller's CoroutineScope and return at once. Study requests mark
 * ChatState as sending and clear its error before the background call begins.
 */
package org.fenveto.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// This part of the ProfessionalChat file holds the chat header row with its passage picker,
// and the helpers for sending, copying, sharing and choosing passages. Sending, sharing and
// study sets go through the screen's functions (send, shareAnswer, generateStudyItems).

@Composable
private fun ChatHeader(item: JSONObject, chatState: ChatState, pageState: androidx.compose.runtime.MutableState<String>, lineState: androidx.compose.runtime.MutableState<String>, passagePickerOpen: androidx.compose.runtime.MutableState<Boolean>) {
    Row(modifier = Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Description, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
        // The weight lets the title column take all the width left between the leading icon and
        // the close button, so long titles get an ellipsis instead of pushing the button out.
        Column(modifier = Modifier.weight(1f).padding(12.dp)) {
            Text(item.optString("title"), fontWeight = FontWeight.SemiBold, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            TextButton(onClick = { passagePickerOpen.value = true }, modifier = Modifier.height(28.dp), contentPadding = PaddingValues(0.dp)) {
                Text(if (pageState.value.isBlank()) "Whole document · choose a passage" else "Page ${pageState.value}" + if (lineState.value.isBlank()) "" else " · line ${lineState.value}", fontSize = 12.sp)
            }
        }
        // Both states are reset to blank along with the source, so the label returns to the
        // whole-document prompt.
        IconButton(onClick = { chatState.source = null; pageState.value = ""; lineState.value = "" }) { Icon(Icons.Outlined.Close, "Change selected document") }
    }
}

private fun onSendMessage(chatState: ChatState, userId: String, onEmpty: () -> Unit, scope: CoroutineScope, pageState: androidx.compose.runtime.MutableState<String>, lineState: androidx.compose.runtime.MutableState<String>, pref: SharedPreferences, input: String) {
    // Passes every argument to send in the same order, adding no checks of its own.
    send(chatState, userId, onEmpty, scope, pageState, lineState, pref, input)
}

private fun isReasoningShown(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun onReasoningToggle(value: Boolean, state: androidx.compose.runtime.MutableState<Boolean>) {
    state.value = value
}

private fun isCopied(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun setCopied(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun onShowcaseCopy(text: String, clipboardManager: ClipboardManager, copied: androidx.compose.runtime.MutableState<Boolean>) {
    // The clipboard receives the result of studyPlainText rather than the raw text, and the copied
    // flag is set only after setText returns.
    clipboardManager.setText(AnnotatedString(studyPlainText(text)))
    copied.value = true
}

private fun launchShareAnswer(scope: CoroutineScope, chatState: ChatState, text: String, context: Context) {
    // This returns as soon as the coroutine is launched; shareAnswer runs later on the given
    // scope.
    scope.launch { shareAnswer(chatState, text, context) }
}

private fun scrollToEnd(scope: CoroutineScope, isAtBottom: androidx.compose.runtime.MutableState<Boolean>, listState: LazyListState) {
    // The flag is set before the scroll is launched, so it is already true while the scroll is
    // still pending.
    isAtBottom.value = true
    // maxOf keeps the index from going negative: with 0 items it scrolls to 0 rather than -1, and
    // with 5 items it scrolls to index 4.
    scope.launch { listState.scrollToItem(maxOf(listState.layoutInfo.totalItemsCount - 1, 0)) }
}

private fun onTopicChange(newTopic: String, topicState: androidx.compose.runtime.MutableState<String>, pageState: androidx.compose.runtime.MutableState<String?>, topicMenuOpen: androidx.compose.runtime.MutableState<Boolean>) {
    topicState.value = newTopic
    // Changing the topic sets the page to null, and then the topic menu is closed.
    pageState.value = null
    topicMenuOpen.value = false
}

// Without a signed-in user only onEmpty runs; otherwise the request starts in the background.
private fun requestStudyItems(userId: String?, onEmpty: () -> Unit, chatState: ChatState, scope: CoroutineScope, mode: String, pageState: androidx.compose.runtime.MutableState<String>, lineState: androidx.compose.runtime.MutableState<String>, pref: SharedPreferences, studyModeState: androidx.compose.runtime.MutableState<String?>, topic: String, count: Int, useConversation: Boolean) {
    if (userId == null) onEmpty() else {
        // These are set before the launch, so sending is already true and the old error already
        // gone by the time generateStudyItems starts.
        chatState.sending = true
        chatState.error = null
        scope.launch {
            generateStudyItems(mode, topic, count, useConversation, chatState, pageState, lineState, userId, pref, studyModeState)
        }
    }
}

private fun onFolderChange(newFolder: String, manager: androidx.compose.ui.focus.FocusManager, lineState: androidx.compose.runtime.MutableState<String?>) {
    // Focus is cleared first, and only then is the new value stored in the line state.
    manager.clearFocus()
    lineState.value = newFolder
}
