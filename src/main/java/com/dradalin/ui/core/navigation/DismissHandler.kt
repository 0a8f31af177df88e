package com.dradalin.ui.core.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.dradalin.ui.navigation.LocalClerkHostBackAction

/** Dismisses an SDK view: [onDismiss], or else the host's back action; nothing when neither is given. */
@Composable
fun rememberDismissHandler(onDismiss: (() -> Unit)?): () -> Unit {
    val action by rememberUpdatedState(onDismiss ?: LocalClerkHostBackAction.current)
    return remember { { action?.invoke() } }
}
