/*
 * Builds the small composables shown around a notification list (title, back icon, retry label,
 * loading bar, empty text and card body) and a factory for a click handler. The handler launches
 * on the given scope, sends a PUT only for an unread notification, then increments the shared
 * revision counter. Any exception is written to the error state instead of propagating.
 */
package org.fenveto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun NotificationsTitle() = Text("Notifications")

@Composable
fun BackIcon() = Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back")

@Composable
fun RetryLabel() = Text("Retry")

@Composable
fun PlaceholderItem() = LinearProgressIndicator(Modifier.fillMaxWidth())

@Composable
fun NoNotificationsItem() = Text("No notifications yet.", color = muted)

/** Marks an unread notification read, then bumps [revision] so the list reloads. */
fun NotificationClick(scope: CoroutineScope, notification: JSONObject, revision: MutableIntState, error: MutableState<in String>): () -> Unit = {
    scope.launch {
        try {
            // An already-read notification makes no request and leaves revision unchanged, so no
            // reload follows.
            if (!notification.optBoolean("is_read")) {
                ApiClient.putJson("/api/notifications/${notification.getString("id")}/read")
                // This runs only if the PUT returns without throwing, so a failed request never
                // bumps revision.
                revision.intValue += 1
            }
        } catch (exception: Exception) {
            // A null exception message falls back to the fixed text.
            error.value = exception.message ?: "We couldn't mark this notification as read."
        }
    }
}

@Composable
fun NotificationCardContent(notification: JSONObject) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // getString throws JSONException when title, body or created_at is absent.
        Text(notification.getString("title"), style = MaterialTheme.typography.titleMedium)
        Text(notification.getString("body"), style = MaterialTheme.typography.bodyMedium)
        // Keeps the first 16 characters, so "YYYY-MM-DDTHH:MM:SS…" becomes "YYYY-MM-DD HH:MM".
        Text(notification.getString("created_at").take(16).replace("T", " "), style = MaterialTheme.typography.labelMedium)
    }
}
