/*
 * Keeps preview content for the text field as stored composable lambdas. There are seven item
 * lambdas, each a fixed mix of value, label, supporting text, placeholder and icons, plus two
 * screens built from them. The lazy list feeds the seven item lambdas into item() calls in order.
 * The error screen writes the same seven configurations inline in a plain Column, with isError set
 * on each. The two screens share background, padding and spacing but are otherwise independent, so
 * changing an item lambda does not change its error counterpart.
 */
package com.dradalin.ui.core.input

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dradalin.ui.R
import com.dradalin.ui.core.dimens.dp12
import com.dradalin.ui.core.dimens.dp20
import com.dradalin.ui.theme.ClerkMaterialTheme

/**
 * Every member is an initialised val of this object, so each lambda is built once and the screens
 * reuse it instead of rebuilding it.
 */
internal object ComposableSingletonsClerkTextFieldKt {
    /**
     * Each item lambda is held as a value so the item() calls below can take it directly. onValueChange
     * is a no-op throughout, so every field stays frozen at its given value.
     */
    internal val filledWithTrailingIcon: @Composable LazyItemScope.() -> Unit = {
        ClerkTextField(
            value = "Input",
            onValueChange = {},
            label = "Label",
            supportingText = "Supporting text",
            trailingIcon = R.drawable.ic_cross,
        )
    }

    /**
     * Same as the previous entry but with an empty value, so filled and empty states alternate.
     */
    internal val emptyWithTrailingIcon: @Composable LazyItemScope.() -> Unit = {
        ClerkTextField(
            value = "",
            onValueChange = {},
            label = "Label",
            supportingText = "Supporting text",
            trailingIcon = R.drawable.ic_cross,
        )
    }

    /**
     * This is the only configuration with a placeholder, and its value is non-empty.
     */
    internal val filledWithPlaceholder: @Composable LazyItemScope.() -> Unit = {
        ClerkTextField(
            value = "Input",
            onValueChange = {},
            label = "Label",
            placeholder = "Placeholder",
            supportingText = "Supporting text",
        )
    }

    /**
     * This one has only the leading search icon, with an empty value. No filled variant of this
     * icon layout exists in the set.
     */
    internal val emptyWithLeadingIcon: @Composable LazyItemScope.() -> Unit = {
        ClerkTextField(
            value = "",
            onValueChange = {},
            label = "Label",
            supportingText = "Supporting text",
            leadingIcon = R.drawable.ic_search,
        )
    }

    /**
     * This is the one case where both the leading and the trailing icon appear next to entered
     * text.
     */
    internal val filledWithBothIcons: @Composable LazyItemScope.() -> Unit = {
        ClerkTextField(
            value = "Input",
            onValueChange = {},
            label = "Label",
            supportingText = "Supporting text",
            leadingIcon = R.drawable.ic_search,
            trailingIcon = R.drawable.ic_cross,
        )
    }

    /**
     * This is the empty counterpart of the previous entry, with both icons.
     */
    internal val emptyWithBothIcons: @Composable LazyItemScope.() -> Unit = {
        ClerkTextField(
            value = "",
            onValueChange = {},
            label = "Label",
            supportingText = "Supporting text",
            leadingIcon = R.drawable.ic_search,
            trailingIcon = R.drawable.ic_cross,
        )
    }

    /**
     * This entry is filled but has no icon and no placeholder. It is the plainest layout and forms
     * the last row of the list.
     */
    internal val filledWithoutIcons: @Composable LazyItemScope.() -> Unit = {
        ClerkTextField(
            value = "Input",
            onValueChange = {},
            label = "Label",
            supportingText = "Supporting text",
        )
    }

    /**
     * The seven configurations appear in the same order as the isError list below, so normal
     * and error states line up row by row.
     */
    internal val textFieldsPreview: @Composable () -> Unit = {
        LazyColumn(
            modifier = 
                Modifier
                    .background(color = ClerkMaterialTheme.colors.background)
                    .padding(all = dp12)
            ,
            verticalArrangement = Arrangement.spacedBy(
                dp20,
                Alignment.CenterVertically,
            ),
        ) {
            // item() takes the stored lambda as its content, so each row draws exactly what the
            // matching value above defines. No keys are given, so rows are identified by their
            // position.
            item(content = filledWithTrailingIcon)
            item(content = emptyWithTrailingIcon)
            item(content = filledWithPlaceholder)
            item(content = emptyWithLeadingIcon)
            item(content = filledWithBothIcons)
            item(content = emptyWithBothIcons)
            item(content = filledWithoutIcons)
        }
    }

    /**
     * Mirrors the lazy list's configurations one-for-one, each with isError = true. Keep both
     * lists in step when adding a case.
     */
    internal val errorTextFieldsPreview: @Composable () -> Unit = {
        Column(
            modifier = 
                Modifier
                    .background(color = ClerkMaterialTheme.colors.background)
                    .padding(all = dp12)
            ,
            verticalArrangement = Arrangement.spacedBy(
                dp20,
                Alignment.CenterVertically,
            ),
        ) {
            // This repeats filledWithTrailingIcon inline with isError added. The item lambdas have
            // LazyItemScope as their receiver, so they cannot be called directly inside this
            // Column.
            ClerkTextField(
                value = "Input",
                onValueChange = {},
                label = "Label",
                supportingText = "Supporting text",
                trailingIcon = R.drawable.ic_cross,
                isError = true,
            )
            // Error form of emptyWithTrailingIcon: an empty value with the trailing icon.
            ClerkTextField(
                value = "",
                onValueChange = {},
                label = "Label",
                supportingText = "Supporting text",
                trailingIcon = R.drawable.ic_cross,
                isError = true,
            )
            // Error form of filledWithPlaceholder, where the placeholder again sits beside a
            // non-empty value.
            ClerkTextField(
                value = "Input",
                onValueChange = {},
                label = "Label",
                placeholder = "Placeholder",
                supportingText = "Supporting text",
                isError = true,
            )
            // Error form of emptyWithLeadingIcon.
            ClerkTextField(
                value = "",
                onValueChange = {},
                label = "Label",
                supportingText = "Supporting text",
                leadingIcon = R.drawable.ic_search,
                isError = true,
            )
            // Error form of filledWithBothIcons.
            ClerkTextField(
                value = "Input",
                onValueChange = {},
                label = "Label",
                supportingText = "Supporting text",
                leadingIcon = R.drawable.ic_search,
                trailingIcon = R.drawable.ic_cross,
                isError = true,
            )
            // Error form of emptyWithBothIcons.
            ClerkTextField(
                value = "",
                onValueChange = {},
                label = "Label",
                supportingText = "Supporting text",
                leadingIcon = R.drawable.ic_search,
                trailingIcon = R.drawable.ic_cross,
                isError = true,
            )
            // Error form of filledWithoutIcons, which closes the column with the same layout that
            // ends the lazy list.
            ClerkTextField(
                value = "Input",
                onValueChange = {},
                label = "Label",
                supportingText = "Supporting text",
                isError = true,
            )
        }
    }
}
