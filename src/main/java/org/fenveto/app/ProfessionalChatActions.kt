/*
 * Chat actions for a study screen that work on Compose state holders and a shared ChatState.
 * Sending and opening a thread each launch a coroutine that calls StudyApi and writes the reply
 * back into ChatState's messages, thread id, title and error. After a thread changes,
 * rememberThread saves the active thread id per user in SharedPreferences. The chat.sending flag
 * orders the work: a send in flight blocks both another send and a thread switch.
 */
package org.fenveto.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each small helper from here only reads or writes the given holder's value, so callers pass the
 * holder itself rather than a snapshot.
 */
private fun isSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isHistoryShown(state: MutableState<Boolean>): Boolean = state.value

private fun setHistoryShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readThreads(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun isSubmitting(state: MutableState<Boolean>): Boolean = state.value

fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLoadingChat(state: MutableState<Boolean>): Boolean = state.value

private fun setLoadingChat(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDraftTitle(state: MutableState<String>): String = state.value

private fun readCounter(state: MutableIntState): Int = state.intValue

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearchText(state: MutableState<String>): String = state.value

private fun isErrorShown(state: MutableState<Boolean>): Boolean = state.value

fun setErrorShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFocusedPage(state: MutableState<String>): String = state.value

private fun readPageInput(state: MutableState<String>): String = state.value

fun readFocusedLine(state: MutableState<String>): String = state.value

private fun setFocusedPage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFocusedLine(state: MutableState<String>, value: String) {
    state.value = value
}

private fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun isPanelOpen(state: MutableState<Boolean>): Boolean = state.value

fun setPanelOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The preference key holds one active thread per user id, and a null user saves nothing.
 */
fun rememberThread(userId: String?, prefs: SharedPreferences, chat: ChatState) {
    if (userId == null) return
    prefs.edit().putString("active-chat:$userId", chat.threadId).apply()
}

/**
 * The "New conversation" title set here is the marker that send checks before naming the thread
 * after its first question.
 */
internal fun newChat(
    chat: ChatState,
    focusedPage: MutableState<String>,
    focusedLine: MutableState<String>,
    userId: String?,
    prefs: SharedPreferences
) {
    chat.messages.clear()
    chat.threadId = null
    chat.source = null
    setFocusedPage(focusedPage, "")
    setFocusedLine(focusedLine, "")
    chat.title = "New conversation"
    chat.error = null
    rememberThread(userId, prefs, chat)
}

fun openThread(
    chat: ChatState,
    scope: CoroutineScope,
    loadingChat: MutableState<Boolean>,
    focusedPage: MutableState<String>,
    focusedLine: MutableState<String>,
    userId: String?,
    prefs: SharedPreferences,
    showHistory: MutableState<Boolean>,
    id: String
) {
    // Opening a thread is ignored while a send is in flight, so an answer can't land in the wrong
    // conversation.
    if (chat.sending) return
    setLoadingChat(loadingChat, true)
    chat.error = null
    scope.launch {
        try {
            // The id is URL-encoded so that reserved characters stay inside the thread query
            // value.
            val data = StudyApi.call("conversation&thread=${URLEncoder.encode(id, "UTF-8")}")
            val messages = data.getJSONArray("messages")
            // Messages are replaced only after the call succeeds, so a failed load leaves the
            // current conversation on screen.
            chat.messages.clear()
            for (i in 0 until messages.length()) {
                val item = messages.getJSONObject(i)
                chat.messages += item.getString("role") to item.getString("content")
            }
            // Reopening the same thread keeps the document source and focused page and line;
            // switching threads clears them.
            if (chat.threadId != id) {
                chat.source = null
                setFocusedPage(focusedPage, "")
                setFocusedLine(focusedLine, "")
            }
            chat.threadId = id
            chat.title = data.optString("title", "Study conversation")
            rememberThread(userId, prefs, chat)
            // The history panel closes only on success, and on failure only the error is set.
            setHistoryShown(showHistory, false)
        } catch (error: Exception) {
            chat.error = error.message
        } finally {
            setLoadingChat(loadingChat, false)
        }
    }
}

internal fun send(
    chat: ChatState,
    userId: String?,
    onMissingUser: () -> Unit,
    scope: CoroutineScope,
    focusedPage: MutableState<String>,
    focusedLine: MutableState<String>,
    prefs: SharedPreferences,
    input: String
) {
    // Input is trimmed before the checks, so whitespace-only text is ignored, and a missing user
    // goes to onMissingUser instead of sending.
    val message = input.trim()
    if (chat.sending || message.isBlank()) return
    if (userId == null) return onMissingUser()
    chat.sending = true
    chat.error = null
    chat.input = ""
    // With 4 messages, the user bubble lands at index 4, and the catch removes it only if the list
    // still has exactly 5 entries.
    val priorCount = chat.messages.size
    chat.messages += "user" to message
    scope.launch {
        try {
            val pagePrefix = if (readFocusedPage(focusedPage).isBlank()) "" else {
                "On page ${readFocusedPage(focusedPage)}${if (readFocusedLine(focusedLine).isBlank()) "" else ", line ${readFocusedLine(focusedLine)}"}: "
            }
            // The page prefix is only sent along with a document chat.
            val body = chat.source?.let {
                JSONObject().put("action", "document-chat").put("materialId", it.getString("id")).put("message", pagePrefix + message)
            } ?: JSONObject().put("message", message)
            // A threadId is sent only when the chat already has one, and the reply's threadId is
            // then adopted for later sends.
            chat.threadId?.let { body.put("threadId", it) }
            val data = StudyApi.call(body = body)
            chat.threadId = data.getString("threadId")
            // The first question sent to a new conversation becomes its title, cut to at most 60
            // characters.
            if (chat.title == "New conversation") chat.title = message.take(60)
            rememberThread(userId, prefs, chat)
            chat.messages += "assistant" to data.getString("answer")
        } catch (error: Exception) {
            // Drop the optimistic user bubble if nothing was added after it, and put the question back in the input.
            if (chat.messages.size == priorCount + 1) chat.messages.removeAt(priorCount)
            chat.input = message
            chat.error = error.message ?: "Could not send. Your question is saved below; try again."
        } finally {
            // The sending flag is cleared on both success and failure, so the next send and thread
            // switch are unblocked.
            chat.sending = false
        }
    }
}

/**
 * The sheet is closed before the selection callback runs.
 */
private fun hideAndSelect(onSelect: (Int) -> Unit, index: Int, state: MutableState<Boolean>) {
    setSheetOpen(state, false)
    onSelect(index)
}

private fun onSubmitRequested(
    question: String?,
    onMissingUser: () -> Unit,
    scope: CoroutineScope,
    showHistory: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    chat: ChatState,
    focusedLine: MutableState<String>
) {
    // A null question goes to onMissingUser; otherwise history is shown and submitting stays set
    // until submitPendingQuestion finishes.
    if (question == null) onMissingUser()
    else {
        setHistoryShown(showHistory, true)
        setSubmitting(submitting, true)
        scope.launch { submitPendingQuestion(chat, focusedLine, submitting) }
    }
}

/** Sends the current input when a session exists, then clears the submitting flag. */
suspend fun submitPendingQuestion(chat: ChatState, focusedLine: MutableState<String>, submitting: MutableState<Boolean>) {
    try {
        // The current input is sent with a new empty focused-page state, so no page prefix is
        // added, and a no-op for the missing-user callback. Because send only launches its work,
        // the submitting flag is cleared before the answer arrives.
        if (StudyApi.hasSession()) send(chat, StudyApi.requireUserId(), { }, CoroutineScope(Dispatchers.Default), mutableStateOf(""), focusedLine, FenvetoApp.get().prefs, chat.input)
    } finally { setSubmitting(submitting, false) }
}
