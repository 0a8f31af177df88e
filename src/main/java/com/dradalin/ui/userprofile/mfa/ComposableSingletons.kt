/*
 * Holds composable lambdas as object-level values that preview the add-SMS MFA screen, its empty
 * state and its selectable phone rows, using fixed sample data. Each themed value invokes its
 * matching plain content lambda inside ClerkMaterialTheme. Most callbacks are no-ops; the
 * exception is number selection, which writes to local state so the preview reacts to taps.
 */
package com.dradalin.ui.userprofile.mfa

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.dradalin.api.phonenumber.PhoneNumber
import com.dradalin.ui.core.dimens.dp12
import com.dradalin.ui.core.dimens.dp8
import com.dradalin.ui.theme.ClerkMaterialTheme

import kotlinx.collections.immutable.persistentListOf

internal object ComposableSingletons {
    internal object UserProfileMfaAddSmsViewKt {
        /**
         * Starts with no number selected. Selecting a number goes through onNumberSelected, which
         * assigns it to the remembered selectedNumber. That triggers recomposition with the new
         * selection, and the value survives recomposition.
         */
        internal val addSmsPreviewContent: @Composable (() -> Unit) = {
            var selectedNumber by remember { mutableStateOf<PhoneNumber?>(null) }
            val numbers =
                persistentListOf(
                    PhoneNumber(id = "1", phoneNumber = "+12025550123"),
                    PhoneNumber(id = "2", phoneNumber = "+12025550147"),
                    PhoneNumber(id = "3", phoneNumber = "+306912345678"),
                )

            UserProfileMfaAddSmsContent(
                phoneNumbers = numbers,
                onContinue = {},
                onAddNew = {},
                onBack = {},
                selectedNumber = selectedNumber,
                isLoading = false,
                onNumberSelected = { selectedNumber = it },
            )
        }

        /**
         * Invokes the content lambda inside the theme, so the theme's values are in scope while
         * that content composes.
         */
        internal val themedAddSmsPreview: @Composable (() -> Unit) =
            @Composable {
                ClerkMaterialTheme { UserProfileMfaAddSmsViewKt.addSmsPreviewContent.invoke() }
            }

        internal val emptyStatePreviewContent: @Composable (() -> Unit) = {
            EmptyState(onAddTapped = {})
        }

        internal val themedEmptyStatePreview: @Composable (() -> Unit) =
            @Composable {
                ClerkMaterialTheme { UserProfileMfaAddSmsViewKt.emptyStatePreviewContent.invoke() }
            }

        /**
         * Reads the background from ClerkMaterialTheme.colors and spaces the rows dp12 apart
         * inside dp8 padding.
         */
        internal val smsRowsPreview: @Composable (() -> Unit) = {
            Column(
                modifier = Modifier.fillMaxWidth().background(ClerkMaterialTheme.colors.background).padding(dp8),
                verticalArrangement = Arrangement.spacedBy(dp12),
                horizontalAlignment = Alignment.Start,
            ) {
                // This row and the next use identical data and differ only in isSelected, so the
                // selected and unselected looks appear side by side.
                AddMfaSmsRow(
                    flag = "\uD83C\uDDFA\uD83C\uDDF8",
                    code = "US",
                    phoneNumber = "+12025550123",
                    isSelected = true,
                    onClick = {},
                )
                AddMfaSmsRow(
                    flag = "\uD83C\uDDFA\uD83C\uDDF8",
                    code = "US",
                    phoneNumber = "+12025550123",
                    isSelected = false,
                    onClick = {},
                )
            }
        }
    }
}
