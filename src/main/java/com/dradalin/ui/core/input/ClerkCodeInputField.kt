package com.dradalin.ui.core.input

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.dradalin.ui.R
import com.dradalin.ui.core.button.standard.ClerkTextButton
import com.dradalin.ui.core.dimens.dp1
import com.dradalin.ui.core.dimens.dp12
import com.dradalin.ui.core.dimens.dp40
import com.dradalin.ui.core.dimens.dp8
import com.dradalin.ui.theme.ClerkMaterialTheme

/** Where the code in a [ClerkCodeInputField] stands. */
sealed interface VerificationState {
    data object Default : VerificationState
    data object Verifying : VerificationState
    data object Verified : VerificationState
    data class Error(val message: String) : VerificationState
}

/**
 * A one-time code entry: one box per digit over a single text field, the error message under the
 * boxes while [verificationState] is an error, and a Resend button when [showResend].
 *
 * @param modifier applied to the text field itself, so a test tag lands on the editable node
 * @param onTextChange called with the digits entered so far (at most [CODE_LENGTH]) on each change
 */
@Composable
fun ClerkCodeInputField(
    verificationState: VerificationState,
    onTextChange: (String) -> Unit,
    onClickResend: () -> Unit,
    modifier: Modifier = Modifier,
    showResend: Boolean = true,
) {
    var text by rememberSaveable { mutableStateOf("") }
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(dp12)) {
        BasicTextField(
            value = text,
            onValueChange = { value ->
                // Only digits are kept, and no more than a code holds.
                val digits = value.filter(Char::isDigit).take(CODE_LENGTH)
                if (digits != text) {
                    text = digits
                    onTextChange(digits)
                }
            },
            modifier = modifier,
            // No edits while a code is being checked or once it passed.
            enabled = verificationState is VerificationState.Default || verificationState is VerificationState.Error,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            interactionSource = interactionSource,
            decorationBox = { CodeBoxes(text, verificationState, isFocused) },
        )
        if (verificationState is VerificationState.Error) {
            Text(
                text = verificationState.message,
                color = ClerkMaterialTheme.colors.danger,
                style = ClerkMaterialTheme.typography.bodySmall,
            )
        }
        if (showResend) {
            ClerkTextButton(text = stringResource(R.string.resend), onClick = onClickResend)
        }
    }
}

@Composable
private fun CodeBoxes(text: String, verificationState: VerificationState, isFocused: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(dp8)) {
        repeat(CODE_LENGTH) { index ->
            // An error marks every box; otherwise the box the next digit goes into is marked
            // while the field has focus.
            val borderColor =
                when {
                    verificationState is VerificationState.Error -> ClerkMaterialTheme.colors.danger
                    isFocused && index == text.length -> ClerkMaterialTheme.colors.primary
                    else -> ClerkMaterialTheme.computedColors.inputBorder
                }
            Box(
                modifier = Modifier.size(dp40).border(dp1, borderColor, ClerkMaterialTheme.shape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = text.getOrNull(index)?.toString().orEmpty(),
                    color = ClerkMaterialTheme.colors.foreground,
                    style = ClerkMaterialTheme.typography.titleLarge,
                )
            }
        }
    }
}

/** Digits in a one-time code. */
internal const val CODE_LENGTH = 6
