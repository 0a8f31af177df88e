/*
 * Shows connectivity and notification UI in Compose. ConnectionStatus registers a default-network
 * callback, shows a top banner while the device is offline and for 3.5 s after it comes back, and
 * calls onReconnect on each offline-to-online change. NativeNotifications polls /api/notifications
 * every 5 s while its lifecycle is at least STARTED. It restarts the poll at once when the retry
 * counter or LocalReconnects.current changes, and renders error, loading, empty and list states
 * from three shared state holders. Card clicks hand the scope, item, retry counter and error state
 * to NotificationClick.
 */
package org.fenveto.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
fun ConnectionStatus(onReconnect: () -> Unit) {
    val context = LocalContext.current
    val connectivity = remember { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    // Starts from a synchronous check so the first frame is correct before any callback arrives.
    val online = remember { mutableStateOf(connectivity.isOnline()) }
    val showRestored = remember { mutableStateOf(false) }
    // The callback is registered once per ConnectivityManager, so it reads the newest onReconnect
    // through this holder instead of capturing a stale lambda.
    val latestReconnect = rememberUpdatedState(onReconnect)

    DisposableEffect(connectivity) {
        // Network callbacks arrive off the main thread; state changes are posted back to it.
        val handler = Handler(Looper.getMainLooper())
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handler.post {
                    // Only an offline-to-online change shows the banner and reconnects. Another
                    // onAvailable while already online, such as the one that follows registration
                    // when a default network already exists, leaves both untouched.
                    val wasOffline = !online.value
                    online.value = true
                    if (wasOffline) {
                        showRestored.value = true
                        latestReconnect.value.invoke()
                    }
                }
            }

            override fun onLost(network: Network) {
                handler.post {
                    // Clearing showRestored here makes the banner switch straight to the offline
                    // text instead of finishing the restored timer.
                    online.value = false
                    showRestored.value = false
                }
            }
        }
        connectivity.registerDefaultNetworkCallback(callback)
        // Without this the callback would keep posting state writes after the composable leaves.
        onDispose { connectivity.unregisterNetworkCallback(callback) }
    }

    // Keyed on the flag, so a drop to false (for example from onLost) cancels a pending delay, and
    // each new true starts a fresh 3.5 s timer.
    LaunchedEffect(showRestored.value) {
        if (showRestored.value) {
            kotlinx.coroutines.delay(3_500)
            showRestored.value = false
        }
    }

    // Offline shows the offline text; online with showRestored shows the restored text; online
    // without it shows nothing.
    if (!online.value || showRestored.value) {
        Popup(alignment = Alignment.TopCenter) {
            Surface(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(12.dp),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.secondaryContainer,
                shadowElevation = 6.dp
            ) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        if (online.value) Icons.Outlined.Wifi else Icons.Outlined.WifiOff,
                        contentDescription = null
                    )
                    Text(
                        if (online.value) "Back online · refreshing your space" else "You're offline · reconnect to sync",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * Counts as online only when the active network has validated internet access; no active network
 * or no capabilities gives false.
 */
private fun ConnectivityManager.isOnline(): Boolean = getNetworkCapabilities(activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true

@Composable
fun NativeNotifications(back: () -> Unit) {
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val notifications = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    val loaded = remember { mutableStateOf(false) }
    val loadAttempt = remember { mutableIntStateOf(0) }

    // A change to any key cancels the running loop and starts a new one that fetches at once.
    // repeatOnLifecycle stops polling below STARTED and restarts it, with an immediate fetch, on
    // return.
    LaunchedEffect(lifecycle, loadAttempt.intValue, LocalReconnects.current) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                try {
                    // A null result from getList becomes an empty list.
                    notifications.value = ApiClient.getList("/api/notifications")?.toObjects().orEmpty()
                    error.value = ""
                    loaded.value = true
                } catch (exception: Exception) {
                    // Rethrowing lets a key change or a lifecycle stop end the loop instead of
                    // showing up as a load error.
                    if (exception is CancellationException) throw exception
                    // The previous list stays on screen, and loaded is set so the placeholder no
                    // longer appears.
                    error.value = exception.message ?: "We couldn't load your notifications."
                    loaded.value = true
                }
                // The 5 s wait follows every attempt, whether it succeeded or failed.
                delay(5_000)
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { NotificationsTitle() },
                navigationIcon = { IconButton(onClick = back) { BackIcon() } }
            )
        }
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(it),
            contentPadding = PaddingValues(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (error.value.isNotBlank()) {
                item {
                    Text(error.value, color = MaterialTheme.colorScheme.error)
                    // Bumping the counter restarts the polling effect, which fetches immediately.
                    TextButton(onClick = { loadAttempt.intValue += 1 }) { RetryLabel() }
                }
            }
            // Shown only before the first attempt finishes without an error.
            if (!loaded.value && error.value.isBlank()) {
                item { PlaceholderItem() }
            }
            // This can appear together with the error item when a failure happens before any list
            // has loaded.
            if (loaded.value && notifications.value.isEmpty()) {
                item { NoNotificationsItem() }
            }
            // Keying by id keeps each card's remembered click handler tied to the same
            // notification across polls.
            items(notifications.value, key = { it.getString("id") }) { item ->
                // Marks an unread item read and forces a reload, so the read state shows without
                // waiting for the next poll.
                Card(
                    modifier = Modifier.clickable(onClick = remember(scope, item) { NotificationClick(scope, item, loadAttempt, error) }),
                    shape = MaterialTheme.shapes.medium,
                    colors = CardDefaults.cardColors(if (item.optBoolean("is_read")) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface)
                ) {
                    NotificationCardContent(item)
                }
            }
        }
    }
}
