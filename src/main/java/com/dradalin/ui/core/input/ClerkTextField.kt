/*
 * Renders a themed outlined text field that can toggle a password's visibility, switch its label
 * styling, and show warning icons. ClerkTextField keeps the visibility flag and the focus state.
 * It passes them to private helpers, which build the label, supporting text, trailing icon and
 * visual transformation. All drawing happens inside ClerkMaterialTheme(clerkTheme), so every
 * ClerkMaterialTheme color and typography lookup below uses that theme. Focus comes from an
 * interaction source shared with OutlinedTextField and is reported back through onFocusChange.
 */
package com.dradalin.ui.core.input

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

import com.dradalin.api.ui.ClerkTheme
import com.dradalin.ui.R
import com.dradalin.ui.core.dimens.dp16
import com.dradalin.ui.core.dimens.dp24
import com.dradalin.ui.core.dimens.dp4
import com.dradalin.ui.theme.ClerkMaterialTheme

@Composable
fun ClerkTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    onFocusChange: (Boolean) -> Unit = {},
    @DrawableRes leadingIcon: Int? = null,
    @DrawableRes trailingIcon: Int? = null,
    label: String? = null,
    placeholder: String? = null,
    supportingText: String? = null,
    isError: Boolean = false,
    enabled: Boolean = true,
    maxLines: Int = 1,
    inputContentType: ContentType = ContentType.Username,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    clerkTheme: ClerkTheme? = null,
) {
    // Password fields start masked (false) and all other fields start visible (true). The remember
    // call has no key, so this initial value is computed only on first composition and a later
    // change of visualTransformation does not reset it.
    var isPasswordVisible by remember { mutableStateOf(visualTransformation !is PasswordVisualTransformation) }
    // The same source is handed to OutlinedTextField below, which is the only reason isFocused
    // reflects the field's real focus.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Keyed on isFocused, so the effect runs once on entering composition, reporting false, and
    // again on every focus change.
    LaunchedEffect(isFocused) {
        onFocusChange(isFocused)
    }
    ClerkMaterialTheme(clerkTheme) {
        // Read inside the theme block so the colors come from the theme built from clerkTheme
        // rather than the outer one.
        val textFieldColors = getTextFieldColors()
        OutlinedTextField(
            modifier = modifier
                .fillMaxWidth()
                .semantics { contentType = inputContentType },
            value = value,
            enabled = enabled,
            onValueChange = { onValueChange(it) },
            singleLine = maxLines == 1,
            maxLines = maxLines,
            leadingIcon = leadingIcon?.let { { TextFieldIcon(it) } },
            interactionSource = interactionSource,
            placeholder = placeholder?.let { { Text(it) } },
            label = textFieldLabel(label, isFocused, value, isError),
            textStyle = ClerkMaterialTheme.typography.bodyLarge,
            trailingIcon = {
                TrailingIcon(
                    trailingIcon = trailingIcon,
                    isError = isError,
                    visualTransformation = visualTransformation,
                    isPasswordVisible = isPasswordVisible,
                    onClick = {
                        if (visualTransformation is PasswordVisualTransformation) {
                            // The guard repeats TrailingIcon's own rule, which only passes onClick
                            // through for password fields that are not in error.
                            isPasswordVisible = !isPasswordVisible
                        }
                    },
                )
            },
            supportingText = supportingTextContent(supportingText, isError),
            isError = isError,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            visualTransformation = resolvedVisualTransformation(isPasswordVisible, visualTransformation),
            colors = textFieldColors,
            shape = ClerkMaterialTheme.shape,
        )
    }
}

// Password fields toggle between masked and plain text; other transformations pass through.
private fun resolvedVisualTransformation(
    isVisible: Boolean,
    visualTransformation: VisualTransformation,
): VisualTransformation =
    if (visualTransformation is PasswordVisualTransformation) {
        // The caller's instance only marks the field as a password field, and the masked state
        // uses a fresh PasswordVisualTransformation().
        if (isVisible) VisualTransformation.None else PasswordVisualTransformation()
    } else {
        visualTransformation
    }

/**
 * Returns null when there is no label, so the field gets no label slot at all. The label shrinks
 * to bodySmall once the field is focused or holds text. Its color is chosen in this order: error,
 * then focus, then muted. For example, an unfocused field in error with value "x" uses bodySmall
 * in the danger color.
 */
@Composable
private fun textFieldLabel(
    label: String?,
    isFocused: Boolean,
    value: String,
    isError: Boolean,
): (@Composable () -> Unit)? =
    label?.let {
        {
            val typography =
                if (isFocused || value.isNotEmpty()) {
                    ClerkMaterialTheme.typography.bodySmall
                } else {
                    MaterialTheme.typography.bodyLarge
                }

            val color =
                if (isError) {
                    ClerkMaterialTheme.colors.danger
                } else if (isFocused) {
                    ClerkMaterialTheme.colors.primary
                } else {
                    ClerkMaterialTheme.colors.mutedForeground
                }
            Text(text = it, color = color, style = typography)
        }
    }

/**
 * Returns null for a null supportingText so no supporting slot is reserved. The text uses the
 * danger color only when isError is true, so the same message stays muted otherwise.
 */
@Composable
private fun supportingTextContent(
    supportingText: String?,
    isError: Boolean,
): (@Composable () -> Unit)? =
    supportingText?.let {
        {
            Text(
                text = it,
                modifier = Modifier.padding(top = dp4),
                color = if (isError) ClerkMaterialTheme.colors.danger else ClerkMaterialTheme.colors.mutedForeground,
                style = ClerkMaterialTheme.typography.bodySmall,
            )
        }
    }

@Composable
private fun TrailingIcon(
    @DrawableRes trailingIcon: Int?,
    isError: Boolean,
    visualTransformation: VisualTransformation,
    isPasswordVisible: Boolean,
    onClick: () -> Unit,
) {
    // Nothing is emitted unless at least one of the three sources applies, even though the field
    // always receives a trailing slot lambda.
    if (trailingIcon != null || isError || visualTransformation is PasswordVisualTransformation) {
        // Logic to determine what icon to show
        val iconResId: Int =
            when {
                isError -> R.drawable.ic_warning
                visualTransformation is PasswordVisualTransformation -> {
                    // The icon shows the action a tap will take: ic_hide while the text is
                    // visible, ic_show while it is masked.
                    if (isPasswordVisible) R.drawable.ic_hide else R.drawable.ic_show
                }
                else -> trailingIcon!!
            }
        // In error, a password field shows ic_warning with no click handler and no description, so
        // visibility cannot be toggled until isError is false.
        val isPasswordField = visualTransformation is PasswordVisualTransformation
        val contentDescription =
            if (isPasswordField && !isError) {
                stringResource(
                    if (isPasswordVisible) R.string.hide_password else R.string.show_password,
                )
            } else {
                null
            }

        TextFieldIcon(
            resId = iconResId,
            onClick = if (isPasswordField && !isError) onClick else null,
            tint = if (isError) ClerkMaterialTheme.colors.danger else ClerkMaterialTheme.colors.mutedForeground,
            contentDescription = contentDescription,
        )
    }
}

/**
 * Only the listed slots are overridden, and every other color comes from OutlinedTextFieldDefaults
 * under the active Material theme.
 */
@Composable
private fun getTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = ClerkMaterialTheme.colors.primary,
    focusedLabelColor = ClerkMaterialTheme.colors.primary,
    unfocusedBorderColor = ClerkMaterialTheme.computedColors.inputBorder,
    unfocusedTextColor = ClerkMaterialTheme.colors.foreground,
    unfocusedContainerColor = ClerkMaterialTheme.colors.background,
    focusedContainerColor = ClerkMaterialTheme.colors.background,
    errorBorderColor = ClerkMaterialTheme.colors.danger,
    errorSupportingTextColor = ClerkMaterialTheme.colors.danger,
)

@Composable
private fun TextFieldIcon(
    @DrawableRes resId: Int,
    onClick: (() -> Unit)? = null,
    tint: Color = ClerkMaterialTheme.colors.mutedForeground,
    contentDescription: String? = null,
) {
    // The clickable modifier is added only when onClick is supplied, so decorative icons do not
    // take clicks.
    Icon(
        painter = painterResource(resId),
        contentDescription = contentDescription,
        modifier = Modifier
            .size(dp24)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        tint = tint,
    )
}

@ClerkStudioPreview
@Composable
private fun PreviewClerkTextField() {
    ClerkMaterialTheme {
        // The supporting text here is shown without isError, so it renders in the muted color with
        // no warning icon.
        ClerkTextField(
            modifier = Modifier
                .padding(dp16)
                .fillMaxWidth()
                .semantics {},
            value = "test@mail.example",
            onValueChange = { },
            label = "Email",
            supportingText = "Invalid Address",
            placeholder = "Enter your email",
            inputContentType = ContentType.EmailAddress,
        )
    }
}

@ClerkStudioPreview
@Composable
private fun PreviewClerkTextFieldError() {
    ClerkMaterialTheme {
        // With isError true this preview shows ic_warning, a danger-colored label and border, and
        // danger supporting text, and it keeps the default ContentType.Username.
        ClerkTextField(
            modifier = Modifier
                .padding(dp16)
                .fillMaxWidth()
                .semantics {},
            value = "invalid-email",
            onValueChange = { },
            label = "Email",
            supportingText = "Invalid Address",
            placeholder = "Enter your email",
            isError = true,
        )
    }
}
