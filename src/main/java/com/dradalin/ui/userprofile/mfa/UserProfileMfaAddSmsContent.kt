/*
 * Draws the screen where a user picks an existing phone number for SMS second-step codes. It holds
 * no state of its own: the list, the chosen number and the loading flag come in as parameters, and
 * taps go back out through the callbacks. The caller must therefore pass the new selectedNumber
 * back in before a row's outline or the Continue button changes. An empty list replaces the whole
 * picker with EmptyState.
 */
package com.dradalin.ui.userprofile.mfa

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.dradalin.api.phonenumber.PhoneNumber
import com.dradalin.ui.R
import com.dradalin.ui.core.appbar.ClerkTopAppBar
import com.dradalin.ui.core.button.standard.ClerkButton
import com.dradalin.ui.core.button.standard.ClerkTextButton
import com.dradalin.ui.core.dimens.dp1
import com.dradalin.ui.core.dimens.dp12
import com.dradalin.ui.core.dimens.dp16
import com.dradalin.ui.core.dimens.dp24
import com.dradalin.ui.core.input.PhoneInputUtils
import com.dradalin.ui.theme.ClerkMaterialTheme
import com.dradalin.ui.util.getFormattedAsPhoneNumberIfPossible
import kotlinx.collections.immutable.ImmutableList

/**
 * Adding SMS codes as a second step: the user picks one of [phoneNumbers] (or adds a new one with
 * [onAddNew]) and continues with [selectedNumber].
 */
@Composable
fun UserProfileMfaAddSmsContent(
    phoneNumbers: ImmutableList<PhoneNumber>,
    onContinue: () -> Unit,
    onAddNew: () -> Unit,
    onBack: () -> Unit,
    selectedNumber: PhoneNumber?,
    isLoading: Boolean,
    onNumberSelected: (PhoneNumber) -> Unit,
    modifier: Modifier = Modifier,
) {
    ClerkMaterialTheme {
        // The outer column fills the screen and paints the theme background behind both the top
        // bar and the body.
        Column(modifier = modifier.fillMaxSize().background(ClerkMaterialTheme.colors.background)) {
            // The back arrow calls onBack, and this bar draws no logo.
            ClerkTopAppBar(onBackPressed = onBack, hasLogo = false, title = stringResource(R.string.add_sms_code_verification))
            Column(
                modifier = Modifier.fillMaxWidth().padding(dp24),
                verticalArrangement = Arrangement.spacedBy(dp12),
            ) {
                // With no numbers, only the empty state shows. return@Column leaves this column's
                // content early, so the prompt, the rows and both buttons below are skipped, and
                // adding a number is the only way on.
                if (phoneNumbers.isEmpty()) {
                    EmptyState(onAddTapped = onAddNew)
                    return@Column
                }
                Text(
                    stringResource(R.string.select_existing_phone_number),
                    color = ClerkMaterialTheme.colors.mutedForeground,
                    style = ClerkMaterialTheme.typography.bodyMedium,
                )
                // Rows keep the list's order. When countryOf finds no country for a number, flag
                // and code become empty strings and the row shows only the number. A row counts as
                // chosen when it equals selectedNumber by ==, so several equal entries would all
                // be outlined.
                phoneNumbers.forEach { number ->
                    val country = PhoneInputUtils.countryOf(number.phoneNumber)
                    AddMfaSmsRow(
                        flag = country?.flag.orEmpty(),
                        code = country?.countryShortName.orEmpty(),
                        phoneNumber = number.phoneNumber,
                        isSelected = number == selectedNumber,
                        onClick = { onNumberSelected(number) },
                    )
                }
                ClerkTextButton(text = stringResource(R.string.add_phone_number), onClick = onAddNew)
                // Continue stays disabled until some number is chosen, and isLoading is passed
                // through to the button unchanged.
                ClerkButton(
                    text = stringResource(R.string.continue_text),
                    onClick = onContinue,
                    modifier = Modifier.fillMaxWidth(),
                    isEnabled = selectedNumber != null,
                    isLoading = isLoading,
                )
            }
        }
    }
}

/** One number to choose: its country's flag and code and the number as it is dialled; the chosen one is outlined. */
@Composable
internal fun AddMfaSmsRow(flag: String, code: String, phoneNumber: String, isSelected: Boolean, onClick: () -> Unit) {
    // Modifier order matters here. The border is drawn at the row's outer edge, and clickable
    // comes before the 16dp padding, so the padding is tappable too. The selected semantics with
    // Role.RadioButton let accessibility services report which row is chosen.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .border(
                    dp1,
                    if (isSelected) ClerkMaterialTheme.colors.primary else ClerkMaterialTheme.computedColors.inputBorder,
                    ClerkMaterialTheme.shape,
                )
                .semantics { selected = isSelected }
                .clickable(role = Role.RadioButton, onClick = onClick)
                .padding(dp16),
        horizontalArrangement = Arrangement.spacedBy(dp12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(flag)
        Text(code, color = ClerkMaterialTheme.colors.mutedForeground, style = ClerkMaterialTheme.typography.bodyMedium)
        // Shown grouped when the number's prefix matches a known country, and otherwise as stored.
        Text(
            getFormattedAsPhoneNumberIfPossible(phoneNumber),
            color = ClerkMaterialTheme.colors.foreground,
            style = ClerkMaterialTheme.typography.bodyLarge,
        )
    }
}

/** Shown when the account has no phone number to use: [onAddTapped] adds one. */
@Composable
internal fun EmptyState(onAddTapped: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(dp24),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(dp12),
    ) {
        Text(
            stringResource(R.string.no_phone_numbers_available),
            color = ClerkMaterialTheme.colors.mutedForeground,
            style = ClerkMaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        // This button calls whatever callback the caller gives; the screen above passes onAddNew.
        ClerkButton(text = stringResource(R.string.add_phone_number), onClick = onAddTapped, modifier = Modifier.fillMaxWidth())
    }
}
