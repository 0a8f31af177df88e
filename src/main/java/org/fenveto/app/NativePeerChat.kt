package org.fenveto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Icon-only slots carry a content description because nothing else labels the control for screen
 * readers.
 */
private val backIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.ArrowBack, contentDescription = "Back")
}

/**
 * Slot contents are held at file level so every recomposition passes the same lambda instance
 * instead of allocating a new one. The icon's description is null because the text beside it
 * already labels the button, so a description would be read twice.
 */
private val openStudyBattleContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Bolt, contentDescription = null)
    Text("Open study battle")
}

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
 */
private val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Outlined.Forum, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text("Start the conversation", fontFamily = WebsiteDisplay, fontSize = 25.sp)
        Text("Ask a question, share notes, or start a battle.", color = muted, fontSize = 13.sp)
    }
}

private val battlesButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Bolt, contentDescription = null)
    Text("Battles")
}

private val spacerOneDp: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(1.dp)) }

private val spacerTwoDp: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(2.dp)) }

private val replyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Reply, contentDescription = null, modifier = Modifier.size(15.dp))
    Text("Reply", fontSize = 11.sp)
}

private val latestMessageIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.ArrowDownward, contentDescription = "Latest message")
}

private val cancelReplyIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, contentDescription = "Cancel reply")
}

/**
 * Uses the same Close icon as cancelReplyIcon, so only the content description tells the two
 * actions apart for accessibility.
 */
private val removeAttachmentIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, contentDescription = "Remove attachment")
}

private val acceptButtonContent: @Composable RowScope.() -> Unit = {
    Text("Accept")
}

private val attachIcon: @Composable () -> Unit = { Icon(Icons.Outlined.AddCircleOutline, contentDescription = "Attach file or library material") }

private val messagePlaceholder: @Composable () -> Unit = { Text("Message…") }

private val sendIcon: @Composable () -> Unit = { Icon(Icons.Outlined.ArrowUpward, contentDescription = "Send message") }
