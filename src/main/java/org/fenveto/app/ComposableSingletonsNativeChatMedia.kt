/*
 * Holds fixed composable lambdas for search and solution-photo UI slots: search placeholder and
 * icon, an empty-result list item, a voice-note icon, and button contents for discarding,
 * snapping, choosing or removing a photo. Because each is a val on an object, every lambda is
 * built once and the same instance is reused wherever a slot takes it.
 */
package org.fenveto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsNativeChatMedia {
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Search a title or course")
    }

    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, null)
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy-list item body.
     */
    internal val noMatchesItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No materials match this search.",
            modifier = Modifier.padding(20.dp),
            color = muted,
        )
    }

    /**
     * The tint is read from MaterialTheme during composition, so it follows whichever theme
     * encloses the slot.
     */
    internal val voiceNoteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Mic,
            contentDescription = "Record a voice note",
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    internal val discardLabel: @Composable RowScope.() -> Unit = {
        Text("Discard")
    }

    /**
     * The RowScope receiver fits a button's content slot; the 18 dp icon, 6 dp gap and 12 sp label
     * match choosePhotoContent.
     */
    internal val snapSolutionContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.PhotoCamera, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Snap solution", fontSize = 12.sp)
    }

    internal val choosePhotoContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Image, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Choose photo", fontSize = 12.sp)
    }

    /**
     * Unlike searchIcon's null description, this text is announced by accessibility services,
     * since the icon shows no visible label.
     */
    internal val removePhotoIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "Remove solution photo")
    }
}
