/*
 * Holds fixed Compose content for a peers screen: button labels, toolbar icons, a search
 * placeholder and icon, and empty-list messages. Each lambda lives in a val of a singleton object,
 * so every caller gets the same instance instead of a new one on each recomposition. The receiver
 * type shows where each fits: RowScope content goes in row-based slots such as button bodies, and
 * LazyItemScope content goes in a lazy list item.
 */
package org.fenveto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsNativePeersScreen {
  val closeLabel: @Composable (RowScope.() -> Unit) =
    {
      Text("Close")
    }

  val backArrowIcon: @Composable (() -> Unit) = {
    Icon(Icons.Outlined.ArrowBack, "Back")
  }

  val refreshMessagesIcon: @Composable (() -> Unit) =
      {
    Icon(Icons.Outlined.Refresh, "Refresh messages")
  }

  val myQrCodeLabel: @Composable (RowScope.() -> Unit) =
    {
      Text("My QR code")
    }

  val scanPeerLabel: @Composable (RowScope.() -> Unit) =
    {
      Text("Scan a peer")
    }

  val searchUsernamePlaceholder: @Composable (() -> Unit) = {
    Text("Search @username")
  }

  /**
   * The content description is null, so accessibility services announce nothing for this icon.
   */
  val searchIcon: @Composable (() -> Unit) =
      {
    Icon(Icons.Outlined.Search, null)
  }

  /**
   * The 8 dp spacer keeps the icon apart from the label within the row.
   */
  val browseStudyGroupsContent: @Composable (RowScope.() -> Unit) =
    {
      Icon(Icons.Outlined.Groups, null)
      Spacer(Modifier.width(8.dp))
      Text("Browse study groups")
    }

  /**
   * Tinted with the theme's onSurfaceVariant color, while noMatchesItem sets no color.
   */
  val emptyConversationsItem: @Composable (LazyItemScope.() -> Unit) =
      {
    Text(
      "Your conversations will appear here. Search a username to say hello.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  val noMatchesItem: @Composable (LazyItemScope.() -> Unit) =
      {
    Text("No username matches yet. Check the spelling or try another username.")
  }
}
