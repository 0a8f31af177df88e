/*
 * Holds ready-made Compose content: fixed labels, icons, headers, loading bars and short texts.
 * None of them takes parameters except the onboarding page number. Each is a val inside a nested
 * object, so its lambda is created once, when the object is first used, and the same instance is
 * handed to every caller. Callers pass these values into the content slots of layout and Material
 * components, and each val's receiver type says which kind of slot it fits. Nothing here holds
 * mutable state, so the values can be read in any order.
 */
package org.fenveto.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BrightnessAuto
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Serves only as a namespace; all the content lives in the nested object below.
 */
object ComposableSingletons {
    /**
     * Every member is internal, so only code in this module can use it. The RowScope,
     * LazyItemScope, ColumnScope and AnimatedContentScope receivers mean each lambda can only be
     * invoked inside a matching scope, such as a button's row content or a lazy list item.
     */
    object MainActivityKt {
        /**
         * Has no receiver type, so it fits any plain composable slot.
         */
        internal val brandWordmark: @Composable () -> Unit = {
            BrandWordmark()
        }
        /**
         * The RowScope receiver matches the content parameter of Material buttons, which lay their
         * content out in a row.
         */
        internal val retryLabel: @Composable RowScope.() -> Unit = {
            Text("Retry")
        }
        /**
         * Separate from signOutLabel below even though the text is the same, so either label can
         * change without affecting the other.
         */
        internal val consentSignOutLabel: @Composable RowScope.() -> Unit = {
            Text("Sign out")
        }
        internal val saveAgreementTitle: @Composable () -> Unit = {
            Text("Save your account agreement")
        }
        internal val signInToPeersLabel: @Composable RowScope.() -> Unit = {
            Text("Sign in to Peers")
        }
        internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
            Text("Try again")
        }
        /**
         * Receives the Int target state of an AnimatedContent and draws that page's artwork.
         */
        internal val onboardingPageIcon: @Composable AnimatedContentScope.(Int) -> Unit = { page: Int ->
            // The first page shows the brand mark, the others an icon
            if (page == 0) {
                OfficialMark(82.dp, false)
            } else {
                // Page 1 gets AutoAwesome, and every other value, for example 2 or a negative
                // index, falls through to Groups. The null description marks the icon as
                // decorative, and at 74.dp it is smaller than the 82.dp mark on page 0.
                Icon(
                    if (page == 1) Icons.Outlined.AutoAwesome else Icons.Outlined.Groups,
                    null,
                    Modifier.size(74.dp),
                    forest
                )
            }
        }
        /**
         * An explicit Text color overrides the button's content color, so this label stays lime
         * whatever button it sits in.
         */
        internal val alreadyHaveAccountLabel: @Composable RowScope.() -> Unit = {
            Text(
                "Already have an account? Sign in",
                color = lime
            )
        }
        /**
         * The explicit White color likewise overrides the content color supplied by the enclosing
         * button.
         */
        internal val exploreLibraryLabel: @Composable RowScope.() -> Unit = {
            Text(
                "Explore the library first",
                color = Color.White
            )
        }
        /**
         * Unlike searchIcon, this icon has a content description, so screen readers announce it
         * even when it is the only content of a button.
         */
        internal val accountIcon: @Composable () -> Unit = {
            Icon(
                Icons.Outlined.PersonOutline,
                "Your account"
            )
        }
        internal val viewStudyTimeLabel: @Composable RowScope.() -> Unit = {
            Text(
                "View study time",
                fontWeight = FontWeight.SemiBold
            )
        }
        /**
         * The only loading bar that sets its color explicitly; libraryLoadingBar and
         * leadersLoadingBar use the indicator's default color.
         */
        internal val todayLoadingBar: @Composable LazyItemScope.() -> Unit = {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.primary
            )
        }
        internal val noMaterialsText: @Composable LazyItemScope.() -> Unit = {
            Text(
                "New course materials will appear here when available.",
                color = muted
            )
        }
        /**
         * The 8.dp vertical padding separates the tagline from the neighbouring list items.
         */
        internal val todayTagline: @Composable LazyItemScope.() -> Unit = {
            Text(
                "Progress starts with showing up.",
                modifier = Modifier.padding(vertical = 8.dp),
                color = muted,
                fontSize = 18.sp,
                fontFamily = FontFamily.Serif
            )
        }
        /**
         * Emits its five children directly into the item. The 10.dp and 8.dp Spacers set the gaps
         * between the eyebrow, the display title and the subtitle.
         */
        internal val libraryHeader: @Composable LazyItemScope.() -> Unit = {
            Eyebrow("Find your next read")
            Spacer(Modifier.height(10.dp))
            Display("The library.", size = 38)
            Spacer(Modifier.height(8.dp))
            Text(
                "Good material. Less searching.",
                color = muted,
                fontSize = 14.sp
            )
        }
        /**
         * The ColumnScope receiver suits a card-style content slot. Its single Row is padded 18.dp
         * on every side and centers the icon and the text block vertically.
         */
        internal val shareMaterialCardContent: @Composable ColumnScope.() -> Unit = {
            Row(
                modifier = Modifier.padding(18.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Outlined.UploadFile,
                    null,
                    tint = MaterialTheme.colorScheme.primary
                )
                // The 14.dp start padding makes the gap between the icon and the two stacked
                // texts.
                Column(Modifier.padding(start = 14.dp)) {
                    Text(
                        "Share a material",
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        "Help other students and earn SyllaPoints",
                        color = muted,
                        fontSize = 12.sp
                    )
                }
            }
        }
        /**
         * The search icon below has a null description, so accessibility services skip it and only
         * the field's text describes the field.
         */
        internal val searchPlaceholder: @Composable () -> Unit = {
            Text("Course, title, or school")
        }
        internal val searchIcon: @Composable () -> Unit = {
            Icon(
                Icons.Outlined.Search,
                null
            )
        }
        /**
         * Tinted with the primary color, with the description Refresh materials for screen
         * readers.
         */
        internal val refreshMaterialsIcon: @Composable () -> Unit = {
            Icon(
                Icons.Outlined.Refresh,
                "Refresh materials",
                tint = MaterialTheme.colorScheme.primary
            )
        }
        internal val libraryLoadingBar: @Composable LazyItemScope.() -> Unit = {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth()
            )
        }
        internal val yourSpaceHeader: @Composable LazyItemScope.() -> Unit = {
            Eyebrow("A place for your progress")
            Spacer(Modifier.height(10.dp))
            Display("Your space.", size = 38)
        }
        internal val leadersLoadingBar: @Composable LazyItemScope.() -> Unit = {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth()
            )
        }
        /**
         * Icon and label sit side by side in the button row, separated by an 8.dp Spacer.
         */
        internal val useDeviceAppearanceLabel: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Outlined.BrightnessAuto,
                null
            )
            Spacer(Modifier.width(8.dp))
            Text("Use device appearance")
        }
        internal val savedForLaterTitle: @Composable LazyItemScope.() -> Unit = {
            SectionTitle("Saved for later")
        }
        internal val darkAppearanceLabel: @Composable () -> Unit = {
            Text("Dark appearance")
        }
        internal val noSavedMaterialsText: @Composable LazyItemScope.() -> Unit = {
            Text(
                "Your saved materials live here. Bookmark a read from the library to get started.",
                color = muted,
                fontSize = 14.sp,
                lineHeight = 22.sp
            )
        }
        internal val recentActivityTitle: @Composable LazyItemScope.() -> Unit = {
            SectionTitle("Recent activity")
        }
        /**
         * Wraps the icon and two texts in a Column whose spacedBy(8.dp) puts 8.dp between each
         * pair of neighbours, so no Spacers are needed.
         */
        internal val campusLeadersHeader: @Composable LazyItemScope.() -> Unit = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(
                    imageVector = Icons.Outlined.EmojiEvents,
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                // Uses the WebsiteDisplay font family at 32.sp rather than the Display helper used
                // by the other headers.
                Text(
                    "Campus leaders",
                    fontSize = 32.sp,
                    fontFamily = WebsiteDisplay
                )
                Text(
                    "Built through learning. Ranked by lifetime points, even after cashout.",
                    color = muted,
                    fontSize = 13.sp
                )
            }
        }
        /**
         * The line value is passed as the divider color.
         */
        internal val sectionDivider: @Composable LazyItemScope.() -> Unit = {
            HorizontalDivider(color = line)
        }
        internal val privacyLabel: @Composable RowScope.() -> Unit = {
            Text("Privacy")
        }
        internal val termsLabel: @Composable RowScope.() -> Unit = {
            Text("Terms")
        }
        internal val signOutLabel: @Composable RowScope.() -> Unit = {
            Text("Sign out")
        }
        /**
         * A fixed literal, so the displayed version changes only when this string is edited.
         */
        internal val versionText: @Composable LazyItemScope.() -> Unit = {
            Text(
                "Fenveto for Android · 2.2.36",
                color = muted,
                fontSize = 11.sp
            )
        }
        internal val backToLibraryLabel: @Composable RowScope.() -> Unit = {
            Text("Back to library")
        }
        internal val signInOrCreateAccountLabel: @Composable RowScope.() -> Unit = {
            Text("Sign in or create account")
        }
        /**
         * Unlike backToLibraryLabel, this is icon-only, so its content description carries the
         * same words for screen readers.
         */
        internal val backToLibraryIcon: @Composable () -> Unit = {
            Icon(
                Icons.Outlined.ArrowBack,
                "Back to library"
            )
        }
        /**
         * Both paging chevrons carry descriptions, so the previous-page and next-page controls can
         * be told apart without seeing them.
         */
        internal val previousPageIcon: @Composable () -> Unit = {
            Icon(
                Icons.Outlined.ChevronLeft,
                "Previous page"
            )
        }
        internal val nextPageIcon: @Composable () -> Unit = {
            Icon(
                Icons.Outlined.ChevronRight,
                "Next page"
            )
        }
    }
}
