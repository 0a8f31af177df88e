/*
 * Wraps one conversation row as a no-argument callback that opens that thread using the captured
 * chat, coroutine scope, preferences and UI state.
 */
package org.fenveto.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class OpenThreadAction(
    private val row: JSONObject,
    private val chat: ChatState,
    private val scope: CoroutineScope,
    private val loadingChat: MutableState<Boolean>,
    private val focusedPage: MutableState<String>,
    private val focusedLine: MutableState<String>,
    private val userId: String,
    private val prefs: SharedPreferences,
    private val showHistory: MutableState<Boolean>
) : () -> Unit {
    /**
     * The id is read only when invoked, and getString throws a JSONException if the row has no id.
     */
    override fun invoke() = openThread(chat, scope, loadingChat, focusedPage, focusedLine, userId, prefs, showHistory, row.getString("id"))
}
