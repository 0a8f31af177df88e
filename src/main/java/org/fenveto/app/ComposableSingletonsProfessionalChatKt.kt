/*
 * Holds the chat screen's fixed text labels, icons and small list rows as composable lambdas, each
 * built once and read from a single shared object. Each lambda's receiver type matches the slot it
 * fits: RowScope for row-style content such as button bodies, LazyItemScope for lazy list items,
 * and no receiver for plain icon or title slots. None of them takes parameters or reads outside
 * state except theme colours, so the same instance can be passed on every recomposition.
 */
package org.fenveto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Kotlin initialises these vals once, when the object is first used, so each property keeps the
 * same lambda reference for the life of the process instead of a new one being made per call site.
 */
internal object ProfessionalChatSingletons {
    /**
     * The RowScope receiver means this lambda can only be invoked where a RowScope is in scope, so
     * it cannot be dropped into a plain slot by mistake.
     */
    val usePassageLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Use passage")
    }

    val wholeDocumentLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Whole document")
    }

    val focusOnPassageTitle: @Composable () -> Unit = @Composable {
        Text("Focus on a passage")
    }

    val pageLabel: @Composable () -> Unit = @Composable {
        Text("Page (optional)")
    }

    val lineLabel: @Composable () -> Unit = @Composable {
        Text("Line (optional)")
    }

    /**
     * Both texts use sp sizes, so they grow with the user's font scale; the subtitle's 8.dp top
     * padding and onSurfaceVariant colour set it apart from the 30.sp heading.
     */
    val conversationsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = "Conversations",
            fontSize = 30.sp,
            fontFamily = WebsiteDisplay,
        )
        Text(
            text = "Pick up where you left off.",
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
    }

    val conversationsLoadingBar: @Composable LazyItemScope.() -> Unit = @Composable {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    val noConversationsText: @Composable LazyItemScope.() -> Unit = @Composable {
        Text("Your saved conversations will appear here.", modifier = Modifier.padding(vertical = 24.dp))
    }

    /**
     * The content description is what accessibility services read out, since this icon has no
     * visible text beside it; the same holds for the other icon-only lambdas below.
     */
    val appNavigationIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Menu, "App navigation")
    }

    val historyIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.History, "Conversation history")
    }

    val newConversationIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.EditNote, "New conversation")
    }

    val detachSourceIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Close, "Detach source")
    }

    val shareLabel: @Composable RowScope.() -> Unit = @Composable {
        // The description is null because the "Share" text next to it already names the action;
        // giving one too would make it be announced twice.
        Icon(Icons.Outlined.Share, null, Modifier.size(16.dp))
        Spacer(Modifier.width(7.dp))
        Text("Share", fontSize = 12.sp)
    }

    /**
     * A 2.dp spacer emitted as its own list item, for a thin gap between neighbouring items.
     */
    val smallSpacer: @Composable LazyItemScope.() -> Unit = @Composable { Spacer(Modifier.height(2.dp)) }

    val workingIndicator: @Composable LazyItemScope.() -> Unit = @Composable {
        // CenterVertically lines up the 28.dp mark, the 16.dp spinner and the 13.sp text on one
        // axis, and spacedBy puts 12.dp between each pair.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OfficialMark(size = 28.dp)
            // The stroke is set to 2.dp to suit the small 16.dp diameter.
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Text(
                "Working through your question…",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
    }

    val latestMessageIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.ArrowDownward, "Latest message")
    }

    val signInToChatLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Sign in to chat with Boss")
    }

    /**
     * The primary tint overrides the content colour the icon would otherwise take from its
     * surroundings, making this icon stand out from the others.
     */
    val attachIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Outlined.Add,
            "Attach file, library material, or photo",
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    val sendQuestionIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.ArrowUpward, "Send question")
    }
}
