/*
 * Stores one composable lambda that stacks four phone number fields in a full-width column. The
 * column's padding and the spacing between fields both use dp12. Each field is fixed at a given
 * string value and has a no-op change callback.
 */
package com.dradalin.ui.core.input

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dradalin.ui.core.dimens.dp12

internal object ComposableSingletonsClerkPhoneNumberFieldKt {
    /**
     * The background comes from MaterialTheme's color scheme, while the other previews here read
     * ClerkMaterialTheme colors.
     */
    internal val phoneNumberFieldsPreview: @Composable () -> Unit = {
        Column(
            modifier = 
                Modifier
                    .background(color = MaterialTheme.colorScheme.background)
                    .fillMaxWidth()
                    .padding(all = dp12)
            ,
            verticalArrangement = Arrangement.spacedBy(dp12),
        ) {
            // With an empty value, the field shows nothing entered.
            ClerkPhoneNumberField(
                value = "",
                onValueChange = {},
            )
            // This field and the next hold complete numbers with different country prefixes and
            // digit grouping. They are passed as plain strings, and no formatting is applied in
            // this code.
            ClerkPhoneNumberField(
                value = "+1 5551234567",
                onValueChange = {},
            )
            ClerkPhoneNumberField(
                value = "+44 20 1234 5678",
                onValueChange = {},
            )
            // Only this field passes errorText. The message is a fixed string and is not
            // produced by checking the value.
            ClerkPhoneNumberField(
                value = "+1 555",
                onValueChange = {},
                errorText = "The value entered is in an invalid format. Please check and correct it.",
            )
        }
    }
}
