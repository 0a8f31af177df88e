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
 * Each value is built once with this object and reused on every call and recomposition. None
 * captures outside state, so each always shows the same content.
 */
object ComposableSingletons {
    object MainActivityKt {
        internal val `lambda$-137987523`: @Composable () -> Unit = {
            BrandWordmark()
        }
        /**
         * The RowScope receiver matches the content slot of button-style composables, so these
         * texts are button labels.
         */
        internal val `lambda$1459330113`: @Composable RowScope.() -> Unit = {
            Text("Retry")
        }
        internal val `lambda$366694911`: @Composable RowScope.() -> Unit = {
            Text("Sign out")
        }
        internal val `lambda$-266920998`: @Composable () -> Unit = {
            Text("Save your account agreement")
        }
        internal val `lambda$214348849`: @Composable RowScope.() -> Unit = {
            Text("Sign in to Peers")
        }
        internal val `lambda$1125811451`: @Composable RowScope.() -> Unit = {
            Text("Try again")
        }
        internal val `lambda$150185015`: @Composable AnimatedContentScope.(Int) -> Unit = { page: Int ->
            // The first page shows the brand mark, the others an icon
            if (page == 0) {
                OfficialMark(82.dp, false)
            } else {
                // Page 1 gets AutoAwesome and every later page (2, 3, …) gets Groups. A new page
                // therefore needs its own branch here or it shows Groups. The icon has no
                // description because it only decorates the page.
                Icon(
                    if (page == 1) Icons.Outlined.AutoAwesome else Icons.Outlined.Groups,
                    null,
                    Modifier.size(74.dp),
                    forest
                )
            }
        }
        internal val `lambda$-2142782437`: @Composable RowScope.() -> Unit = {
            Text(
                "Already have an account? Sign in",
                color = lime
            )
        }
        internal val `lambda$-1508145070`: @Composable RowScope.() -> Unit = {
            Text(
                "Explore the library first",
                color = Color.White
            )
        }
        /**
         * This icon stands alone, so its description is its only accessible label.
         */
        internal val `lambda$-276435903`: @Composable () -> Unit = {
            Icon(
                Icons.Outlined.PersonOutline,
                "Your account"
            )
        }
        internal val `lambda$-1101975548`: @Composable RowScope.() -> Unit = {
            Text(
                "View study time",
                fontWeight = FontWeight.SemiBold
            )
        }
        /**
         * No progress value is passed, so the bar is indeterminate and animates until the item is
         * removed.
         */
        internal val `lambda$1403812162`: @Composable LazyItemScope.() -> Unit = {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.primary
            )
        }
        internal val `lambda$1657623882`: @Composable LazyItemScope.() -> Unit = {
            Text(
                "New course materials will appear here when available.",
                color = muted
            )
        }
        internal val `lambda$1107851489`: @Composable LazyItemScope.() -> Unit = {
            Text(
                "Progress starts with showing up.",
                modifier = Modifier.padding(vertical = 8.dp),
                color = muted,
                fontSize = 18.sp,
                fontFamily = FontFamily.Serif
            )
        }
        /**
         * The header goes eyebrow, display title, then tagline, with 10dp and 8dp gaps between
         * them.
         */
        internal val `lambda$-1734492704`: @Composable LazyItemScope.() -> Unit = {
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
        internal val `lambda$348121842`: @Composable ColumnScope.() -> Unit = {
            Row(
                modifier = Modifier.padding(18.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon has no description; the two texts beside it carry the meaning for
                // screen readers.
                Icon(
                    Icons.Outlined.UploadFile,
                    null,
                    tint = MaterialTheme.colorScheme.primary
                )
                // The start padding keeps the text 14dp clear of the icon, inside the row's 18dp
                // padding.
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
        internal val `lambda$-658204785`: @Composable () -> Unit = {
            Text("Course, title, or school")
        }
        /**
         * The search icon has no description; the placeholder text describes the field.
         */
        internal val `lambda$-1169216944`: @Composable () -> Unit = {
            Icon(
                Icons.Outlined.Search,
                null
            )
        }
        /**
         * This icon is the whole visible control, so its description is what screen readers
         * announce.
         */
        internal val `lambda$731774756`: @Composable () -> Unit = {
            Icon(
                Icons.Outlined.Refresh,
                "Refresh materials",
                tint = MaterialTheme.colorScheme.primary
            )
        }
        /**
         * Indeterminate bar with the default color, unlike the primary-tinted one used elsewhere.
         */
        internal val `lambda$590247525`: @Composable LazyItemScope.() -> Unit = {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth()
            )
        }
        /**
         * Same eyebrow and display pattern as the library header, without a tagline.
         */
        internal val `lambda$1996127993`: @Composable LazyItemScope.() -> Unit = {
            Eyebrow("A place for your progress")
            Spacer(Modifier.height(10.dp))
            Display("Your space.", size = 38)
        }
        /**
         * Indeterminate bar with the default color.
         */
        internal val `lambda$1387180263`: @Composable LazyItemScope.() -> Unit = {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth()
            )
        }
        /**
         * The 8dp spacer separates the icon from the label inside the row slot.
         */
        internal val `lambda$-1855882813`: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Outlined.BrightnessAuto,
                null
            )
            Spacer(Modifier.width(8.dp))
            Text("Use device appearance")
        }
        internal val `lambda$1451001471`: @Composable LazyItemScope.() -> Unit = {
            SectionTitle("Saved for later")
        }
        internal val `lambda$-136235072`: @Composable () -> Unit = {
            Text("Dark appearance")
        }
        internal val `lambda$710822788`: @Composable LazyItemScope.() -> Unit = {
            Text(
                "Your saved materials live here. Bookmark a read from the library to get started.",
                color = muted,
                fontSize = 14.sp,
                lineHeight = 22.sp
            )
        }
        internal val `lambda$-946285469`: @Composable LazyItemScope.() -> Unit = {
            SectionTitle("Recent activity")
        }
        /**
         * spacedBy gives an even 8dp between the trophy icon, the title and the subtitle.
         */
        internal val `lambda$1691573570`: @Composable LazyItemScope.() -> Unit = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The trophy is decorative, so the title below carries the meaning.
                Icon(
                    imageVector = Icons.Outlined.EmojiEvents,
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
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
        internal val `lambda$-1863215043`: @Composable LazyItemScope.() -> Unit = {
            HorizontalDivider(color = line)
        }
        internal val `lambda$1788323099`: @Composable RowScope.() -> Unit = {
            Text("Privacy")
        }
        internal val `lambda$611799172`: @Composable RowScope.() -> Unit = {
            Text("Terms")
        }
        internal val `lambda$1694720992`: @Composable RowScope.() -> Unit = {
            Text("Sign out")
        }
        /**
         * The version is written as literal text here.
         */
        internal val `lambda$-882464261`: @Composable LazyItemScope.() -> Unit = {
            Text(
                "Fenveto for Android · 2.2.36",
                color = muted,
                fontSize = 11.sp
            )
        }
        internal val `lambda$-1565058113`: @Composable RowScope.() -> Unit = {
            Text("Back to library")
        }
        internal val `lambda$1079366514`: @Composable RowScope.() -> Unit = {
            Text("Sign in or create account")
        }
        /**
         * Icon-only back control; its description matches the "Back to library" button text.
         */
        internal val `lambda$-812870319`: @Composable () -> Unit = {
            Icon(
                Icons.Outlined.ArrowBack,
                "Back to library"
            )
        }
        /**
         * Icon-only paging control, labelled only by its description.
         */
        internal val `lambda$365419384`: @Composable () -> Unit = {
            Icon(
                Icons.Outlined.ChevronLeft,
                "Previous page"
            )
        }
        /**
         * Icon-only paging control, labelled only by its description.
         */
        internal val `lambda$-2047284625`: @Composable () -> Unit = {
            Icon(
                Icons.Outlined.ChevronRight,
                "Next page"
            )
        }
    }
}
