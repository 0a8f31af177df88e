/*
 * Holds fixed pieces of user interface for the battle sheet: icons with spoken labels, text
 * labels, and icon-plus-text button contents. Each value is a composable lambda that captures
 * nothing. It is built once, when the object is first used, so every call site passes the same
 * instance. Values come in two shapes: plain lambdas, and lambdas with a `RowScope` receiver for
 * row-based slots.
 */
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
    /**
     * The icon has a non-null `contentDescription`, so screen readers announce "All battles" even
     * though nothing else is drawn.
     */
    internal val allBattlesIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.ArrowBack, contentDescription = "All battles")
    }
    /**
     * Like `allBattlesIcon`, this gives its standalone icon a spoken label.
     */
    internal val refreshBattlesIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Refresh, contentDescription = "Refresh battles")
    }
    internal val topicLabel: @Composable () -> Unit = @Composable {
        Text("Topic")
    }
    internal val multipleChoiceLabel: @Composable () -> Unit = @Composable {
        Text("Multiple choice")
    }
    internal val theoryLabel: @Composable () -> Unit = @Composable {
        Text("Theory")
    }
    /**
     * This value and `moreQuestionsIcon` are a matching pair of minus and plus icons. Each carries
     * its own description, so the two can be told apart without sight.
     */
    internal val fewerQuestionsIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Remove, contentDescription = "Fewer questions")
    }
    internal val moreQuestionsIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Add, contentDescription = "More questions")
    }
    internal val stakeLabel: @Composable () -> Unit = @Composable {
        Text("Stake per player (optional)")
    }
    /**
     * This helper text tells the user that a blank stake means a friendly match.
     */
    internal val stakeSupportingText: @Composable () -> Unit = @Composable {
        Text("Leave blank for a friendly match. Your stake is deducted when you host.")
    }
    /**
     * The `RowScope` receiver matches content slots typed `RowScope.() -> Unit`, such as a
     * Material3 `Button`'s content. A plain `() -> Unit` value would not fit there.
     */
    internal val removeMaterialLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Remove material")
    }
    internal val createAndInviteLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Create and invite")
    }
    internal val startFriendlyBattleLabel: @Composable RowScope.() -> Unit = @Composable {
        // The `null` description marks the icon as decorative. The `Text` beside it already says
        // what the button does, so a screen reader does not repeat it.
        Icon(Icons.Outlined.Bolt, contentDescription = null)
        Text("Start a friendly battle")
    }
    internal val watchAsSpectatorLabel: @Composable RowScope.() -> Unit = @Composable {
        // This icon is decorative for the same reason as the one in `startFriendlyBattleLabel`.
        Icon(Icons.Outlined.Visibility, contentDescription = null)
        Text("Watch as spectator")
    }
    internal val explainAnswerPlaceholder: @Composable () -> Unit = @Composable {
        Text("Explain your answer")
    }
    internal val previousQuestionLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Previous")
    }
    internal val nextQuestionLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Next")
    }
    internal val submitAnswersLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Submit answers")
    }
    internal val finishAndGradeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Finish and grade")
    }
    internal val gradeSolutionsLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Grade solutions")
    }
    internal val finishBattleLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Finish battle")
    }
    internal val keepOpenLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Keep open")
    }
    /**
     * Plain lambdas like this one and `finishBattleText` fit slots that take no receiver.
     */
    internal val finishBattleTitle: @Composable () -> Unit = @Composable {
        Text("Finish this battle?")
    }
    internal val finishBattleText: @Composable () -> Unit = @Composable {
        Text("Only answers already submitted will count.")
    }
}
