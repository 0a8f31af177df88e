/*
 * Holds one composable lambda that draws a single code input field in its default verification
 * state. The field sits at the top start of a box that is filled with the theme background and
 * padded only from the top.
 */
package com.dradalin.ui.core.input

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dradalin.ui.core.dimens.dp12
import com.dradalin.ui.theme.ClerkMaterialTheme

internal object ComposableSingletonsClerkCodeInputFieldKt {
    /**
     * This is a val of an object, so the lambda is built once and every caller gets the same
     * instance.
     */
    internal val codeInputFieldPreview: @Composable () -> Unit = {
        Box(
            modifier = 
                Modifier
                    .background(color = ClerkMaterialTheme.colors.background)
                    .padding(top = dp12)
            ,
            contentAlignment = Alignment.TopStart,
        ) {
            // The callbacks do nothing, so this field never reacts to input.
            ClerkCodeInputField(
                verificationState = VerificationState.Default,
                onTextChange = {},
                onClickResend = {},
            )
        }
    }
}
