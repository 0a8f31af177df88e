package org.fenveto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Capture-free composable lambdas shared by the native battle sheet. */
internal object `ComposableSingletons$NativeBattleSheetKt` {
    internal val `lambda$-1498966086`: @Composable () -> Unit = @Composable {
        // Icon-only controls need a description because no visible text names them for screen
        // readers.
        Icon(Icons.Outlined.ArrowBack, contentDescription = "All battles")
    }
    internal val `lambda$167710751`: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Refresh, contentDescription = "Refresh battles")
    }
    internal val `lambda$59970122`: @Composable () -> Unit = @Composable {
        Text("Topic")
    }
    internal val `lambda$1798949127`: @Composable () -> Unit = @Composable {
        Text("Multiple choice")
    }
    internal val `lambda$-325449282`: @Composable () -> Unit = @Composable {
        Text("Theory")
    }
    internal val `lambda$-1077140119`: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Remove, contentDescription = "Fewer questions")
    }
    internal val `lambda$-482237024`: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Add, contentDescription = "More questions")
    }
    internal val `lambda$1877536129`: @Composable () -> Unit = @Composable {
        Text("Stake per player (optional)")
    }
    internal val `lambda$-13884082`: @Composable () -> Unit = @Composable {
        Text("Leave blank for a friendly match. Your stake is deducted when you host.")
    }
    /**
     * The RowScope receiver lets these fill slots whose children are laid out in a row, such as a
     * Button's content; the receiver-less ones take no layout scope.
     */
    internal val `lambda$-1243390072`: @Composable RowScope.() -> Unit = @Composable {
        Text("Remove material")
    }
    internal val `lambda$2065156640`: @Composable RowScope.() -> Unit = @Composable {
        Text("Create and invite")
    }
    /**
     * Icon is emitted before Text so it sits at the row's start.
     */
    internal val `lambda$673551625`: @Composable RowScope.() -> Unit = @Composable {
        // A null description keeps the icon out of accessibility services; the Text beside it
        // already labels the control, so it is not announced twice.
        Icon(Icons.Outlined.Bolt, contentDescription = null)
        Text("Start a friendly battle")
    }
    internal val `lambda$-612508309`: @Composable RowScope.() -> Unit = @Composable {
        // Decorative for the same reason as the icon above: its label follows in the same row.
        Icon(Icons.Outlined.Visibility, contentDescription = null)
        Text("Watch as spectator")
    }
    internal val `lambda$-1297901923`: @Composable () -> Unit = @Composable {
        Text("Explain your answer")
    }
    internal val `lambda$-1959856209`: @Composable RowScope.() -> Unit = @Composable {
        Text("Previous")
    }
    internal val `lambda$1216960173`: @Composable RowScope.() -> Unit = @Composable {
        Text("Next")
    }
    internal val `lambda$149157961`: @Composable RowScope.() -> Unit = @Composable {
        Text("Submit answers")
    }
    internal val `lambda$-490928733`: @Composable RowScope.() -> Unit = @Composable {
        Text("Finish and grade")
    }
    internal val `lambda$1785628881`: @Composable RowScope.() -> Unit = @Composable {
        Text("Grade solutions")
    }
    internal val `lambda$-1178449544`: @Composable RowScope.() -> Unit = @Composable {
        Text("Finish battle")
    }
    internal val `lambda$-2126501510`: @Composable RowScope.() -> Unit = @Composable {
        Text("Keep open")
    }
    internal val `lambda$-1643493889`: @Composable () -> Unit = @Composable {
        Text("Finish this battle?")
    }
    internal val `lambda$-2117519872`: @Composable () -> Unit = @Composable {
        Text("Only answers already submitted will count.")
    }
}
