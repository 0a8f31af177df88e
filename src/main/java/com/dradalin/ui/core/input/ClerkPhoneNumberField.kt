/*
 * Renders a phone-number entry row: a country picker button with a dropdown list, next to an
 * outlined text field that holds the full value, prefix included. The caller owns the text value;
 * the implementation keeps only the selected country in local state. That state is seeded from a
 * prefix match of the first value and then updated by two effects: one re-matches on every value
 * change, and one runs once to prefill an empty value with a detected or default country's prefix.
 * Picking a country rewrites the value by swapping the old prefix for the new one, and every typed
 * edit passes through keepDialableCapped before the caller sees it.
 */
package com.dradalin.ui.core.input

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.dradalin.api.ui.ClerkTheme
import com.dradalin.ui.R
import com.dradalin.ui.core.dimens.dp1
import com.dradalin.ui.core.dimens.dp12
import com.dradalin.ui.core.dimens.dp14
import com.dradalin.ui.core.dimens.dp16
import com.dradalin.ui.core.dimens.dp24
import com.dradalin.ui.core.dimens.dp4
import com.dradalin.ui.core.dimens.dp56
import com.dradalin.ui.core.dimens.dp8
import com.dradalin.ui.theme.ClerkMaterialTheme
import com.dradalin.ui.theme.LocalComputedColors
import com.dradalin.ui.theme.colors.ComputedColors

/**
 * The dropdown's maximum height is the window container height in dp divided by this. For example,
 * a 2400 px tall window at density 3 is 800 dp, which caps the list at about 266.7 dp.
 */
private const val DROPDOWN_HEIGHT_DIVISOR = 3

/**
 * Forwards every argument unchanged to ClerkPhoneNumberFieldImpl and leaves inputModifier at its
 * default. Through this entry point, modifier only reaches the outer row.
 */
@Composable
fun ClerkPhoneNumberField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    errorText: String? = null,
    imeAction: ImeAction = ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    enabled: Boolean = true,
    clerkTheme: ClerkTheme? = null,
) {
    ClerkPhoneNumberFieldImpl(
        onValueChange = onValueChange,
        value = value,
        modifier = modifier,
        errorText = errorText,
        imeAction = imeAction,
        keyboardActions = keyboardActions,
        enabled = enabled,
        clerkTheme = clerkTheme,
    )
}

/**
 * Returns defaultCountry for an empty value or when no country's prefix starts the value, and the
 * single match when there is one. With several matches, US wins if it is among them, otherwise the
 * first match in allCountries order; prefix length plays no part in the choice.
 */
private fun findMatchingCountry(
    value: String,
    defaultCountry: CountryInfo,
): CountryInfo {
    if (value.isEmpty()) return defaultCountry
    // Plain startsWith: the value must carry the prefix in the exact form phonePrefix returns.
    val matchingCountries = PhoneInputUtils.allCountries.filter { value.startsWith(it.phonePrefix) }
    return when {
        matchingCountries.isEmpty() -> defaultCountry
        matchingCountries.size == 1 -> matchingCountries.first()
        else -> matchingCountries.firstOrNull { it.countryShortName == "US" }
            ?: matchingCountries.first()
    }
}

/**
 * Two effects share the selection callback: one follows value changes, and one prefills an empty
 * field once. Writes from the second effect come back as a new value and trigger the first.
 */
@Composable
private fun CountryAutoDetectionEffect(
    value: String,
    onCountrySelected: (CountryInfo) -> Unit,
    onValueChange: (String) -> Unit,
) {
    val defaultCountry = PhoneInputUtils.defaultCountry
    // Read here, during composition, because the one-shot effect below needs a Context for
    // detectCountry.
    val context = LocalContext.current

    // Restarts whenever value changes. It skips empty values, so clearing the field never resets
    // the selected country.
    LaunchedEffect(value) {
        if (value.isNotEmpty()) {
            val matchingCountry = findMatchingCountry(value, defaultCountry)
            // A non-default result can only come from a real prefix match. A default result counts
            // only if the value really starts with its prefix. For example, a value like "abc"
            // falls back to default without a prefix, so the current selection is left alone.
            if (matchingCountry != defaultCountry || value.startsWith(matchingCountry.phonePrefix)) {
                onCountrySelected(matchingCountry)
            }
        }
    }

    // Runs once when this enters composition and sees the value from that first composition. A
    // non-empty starting value is never overwritten. An empty one becomes the detected country's
    // prefix if detection returns a country, otherwise the default country's prefix.
    LaunchedEffect(Unit) {
        val detected = PhoneInputUtils.detectCountry(context)
        if (detected != null && value.isEmpty()) {
            onCountrySelected(detected)
            onValueChange(detected.phonePrefix)
        } else if (value.isEmpty()) {
            onCountrySelected(defaultCountry)
            onValueChange(defaultCountry.phonePrefix)
        }
    }
}

@Composable
fun ClerkPhoneNumberFieldImpl(
    onValueChange: (String) -> Unit,
    value: String,
    modifier: Modifier = Modifier,
    inputModifier: Modifier = Modifier,
    errorText: String? = null,
    imeAction: ImeAction = ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    enabled: Boolean = true,
    clerkTheme: ClerkTheme? = null,
) {
    val defaultCountry = PhoneInputUtils.defaultCountry
    // Recomputed when value changes, but only its first result matters. The unkeyed remember below
    // seeds selectedCountry once, and later changes arrive through the effect callbacks and the
    // selector.
    val initial = remember(value) { findMatchingCountry(value, defaultCountry) }
    // Written by the auto-detection effects and by the country selector. It is read for the prefix
    // swap and for the text field's countryCode.
    var selectedCountry by remember { mutableStateOf(initial) }
    CountryAutoDetectionEffect(
        value = value,
        onCountrySelected = { selectedCountry = it },
        onValueChange = onValueChange,
    )

    ClerkMaterialTheme(clerkTheme) {
        // The caller's modifier is chained after the background and padding, so it adds to them
        // rather than replacing them. Top alignment keeps the selector's top level with the
        // field's even when an error row makes the field column taller.
        Row(
            modifier =
                Modifier
                    .background(ClerkMaterialTheme.colors.background, ClerkMaterialTheme.shape)
                    .padding(horizontal = dp4, vertical = 0.dp)
                    .padding(bottom = dp4)
                    .fillMaxWidth()
                    .then(modifier),
            horizontalArrangement = Arrangement.spacedBy(dp12),
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                CountrySelector(
                    info = selectedCountry,
                    enabled = enabled,
                    onSelect = { newCountry ->
                        val oldPrefix = selectedCountry.phonePrefix
                        // Preserve phone number, moving from old to new
                        val phoneNumber =
                            when {
                                // With an old prefix of "+44": "+44" alone leaves an empty number,
                                // "+44 7700" drops five characters, and "+447700" drops three.
                                // Each gives "7700", or "" for the bare prefix. A value lacking
                                // the old prefix is kept whole after trimming.
                                value == oldPrefix -> ""
                                value.startsWith("$oldPrefix ") -> value.drop(oldPrefix.length + 1).trim()
                                value.startsWith(oldPrefix) -> value.drop(oldPrefix.length).trim()
                                else -> value.trim()
                            }
                        selectedCountry = newCountry
                        // Single-space prefix + number
                        val newValue = listOf(newCountry.phonePrefix, phoneNumber).filter { it.isNotEmpty() }.joinToString(" ")
                        onValueChange(newValue)
                    },
                )
            }

            // Weight 1f lets the text field take all width left after the selector and the 12 dp
            // gap.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                // The selected country's short name is passed as countryCode, and the field hands
                // it to phoneVisualTransformation for display. The stored value stays as the
                // caller holds it.
                PhoneNumberInput(
                    colors = LocalComputedColors.current,
                    value = value,
                    onValueChange = onValueChange,
                    countryCode = selectedCountry.countryShortName,
                    modifier = inputModifier,
                    errorText = errorText,
                    imeAction = imeAction,
                    keyboardActions = keyboardActions,
                    enabled = enabled,
                )
            }
        }
    }
}

/**
 * Draws the outlined field with its label, error colouring and phone keyboard, followed by an
 * optional error row. Raw edits are filtered before they reach the caller.
 */
@Composable
private fun PhoneNumberInput(
    colors: ComputedColors,
    value: String,
    onValueChange: (String) -> Unit,
    countryCode: String,
    modifier: Modifier = Modifier,
    errorText: String? = null,
    imeAction: ImeAction = ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    enabled: Boolean = true,
) {
    // Remembered so the same interaction source survives recompositions and the field's focus and
    // press state are not lost.
    val interactionSource = remember { MutableInteractionSource() }

    Column {
        // Each keystroke's text goes through a fresh PhoneInputUtils instance's
        // keepDialableCapped. The field only shows the result once the caller passes it back as
        // value.
        OutlinedTextField(
            value = value,
            onValueChange = {
                onValueChange(PhoneInputUtils().keepDialableCapped(it))
            },
            modifier =
                modifier.semantics(mergeDescendants = false) {
                    // Marks the field as a phone number for autofill services while keeping its
                    // own semantics separate from its children.
                    contentType = ContentType.PhoneNumber
                },
            enabled = enabled,
            readOnly = false,
            label = {
                Text(
                    stringResource(id = R.string.enter_your_phone_number),
                    color =
                        if (errorText != null) {
                            // The label turns to the error colour whenever errorText is non-null,
                            // even an empty string.
                            MaterialTheme.colorScheme.error
                        } else {
                            ClerkMaterialTheme.colors.mutedForeground
                        },
                    style =
                        if (value.isNotEmpty()) {
                            // The smaller label style applies once the field holds any text, such
                            // as a prefilled prefix.
                            ClerkMaterialTheme.typography.bodySmall
                        } else {
                            MaterialTheme.typography.bodyMedium
                        },
                )
            },
            isError = errorText != null,
            visualTransformation = phoneVisualTransformation(countryCode),
            keyboardOptions =
                KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = imeAction,
                ),
            keyboardActions = keyboardActions,
            singleLine = true,
            interactionSource = interactionSource,
            shape = ClerkMaterialTheme.shape,
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = ClerkMaterialTheme.colors.background,
                    unfocusedContainerColor = ClerkMaterialTheme.colors.background,
                    focusedBorderColor = ClerkMaterialTheme.colors.primary,
                    unfocusedBorderColor = colors.inputBorder,
                    errorBorderColor = MaterialTheme.colorScheme.error,
                    focusedLabelColor = ClerkMaterialTheme.colors.primary,
                    unfocusedLabelColor = ClerkMaterialTheme.colors.mutedForeground,
                    errorLabelColor = MaterialTheme.colorScheme.error,
                ),
        )
        // Placed under the field in the same column, so the error pushes content down rather than
        // overlapping it.
        PhoneNumberInputError(errorText)
    }
}

@Composable
private fun PhoneNumberInputError(errorText: String?) {
    // A null errorText renders nothing at all; an empty string still shows the icon row.
    errorText?.let { error ->
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = dp8),
            horizontalArrangement = Arrangement.spacedBy(dp4, Alignment.Start),
            verticalAlignment = Alignment.Top,
        ) {
            // The icon is decorative (null description); the text next to it carries the message.
            Icon(
                painter = painterResource(id = R.drawable.ic_warning),
                contentDescription = null,
                tint = ClerkMaterialTheme.colors.danger,
            )

            Text(
                text = error,
                color = ClerkMaterialTheme.colors.danger,
                style =
                    ClerkMaterialTheme.typography.labelMedium.copy(
                        fontWeight = FontWeight.Normal,
                    ),
            )
        }
    }
}

/**
 * Clicking the box toggles the dropdown, and when enabled is false the click is ignored so the
 * list cannot open. The modifier parameter is applied to the inner TextWithIcon, not to the
 * clickable box.
 */
@Composable
private fun CountrySelector(
    info: CountryInfo,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onSelect: (CountryInfo) -> Unit,
) {
    val isExpanded =
        remember {
            mutableStateOf(false)
        }

    Box(
        modifier =
            Modifier
                .padding(top = dp8)
                .heightIn(dp56)
                .clickable(enabled = enabled) {
                    // Toggling, rather than only opening, lets a second click on the button close
                    // an open menu.
                    isExpanded.value = !isExpanded.value
                },
        contentAlignment = Alignment.TopStart,
    ) {
        TextWithIcon(info, isExpanded.value, modifier)
        // A small "country" caption drawn over the button's top border, similar to an outlined
        // field label. Its background paints over the border line, and zIndex keeps it above the
        // button.
        Text(
            text = stringResource(id = R.string.country),
            modifier =
                Modifier
                    .align(Alignment.TopStart)
                    .padding(horizontal = dp12)
                    .offset(x = 0.dp, y = -7.dp) // Adjust to overlap the border
                    .background(ClerkMaterialTheme.colors.background)
                    .padding(horizontal = dp4)
                    .zIndex(1f),
            color = ClerkMaterialTheme.colors.mutedForeground,
            style = MaterialTheme.typography.bodySmall,
        )
        // Placed inside the clickable box so the menu anchors to the button; selection and
        // dismissal both reset isExpanded to false.
        CountryDropdownContent(
            isExpanded = isExpanded.value,
            onDismissRequest = { isExpanded.value = false },
            onSelect = onSelect,
        )
    }
}

@Composable
private fun CountryDropdownContent(
    isExpanded: Boolean,
    onDismissRequest: () -> Unit,
    onSelect: (CountryInfo) -> Unit,
) {
    val windowInfo = LocalWindowInfo.current
    val localDensity = LocalDensity.current
    // divide by density to convert to dp
    val maxHeight =
        (windowInfo.containerSize.height / localDensity.density / DROPDOWN_HEIGHT_DIVISOR).dp
    val context = LocalContext.current

    DropdownMenu(
        expanded = isExpanded,
        onDismissRequest = onDismissRequest,
        modifier = Modifier.heightIn(max = maxHeight),
        shape = ClerkMaterialTheme.shape,
    ) {
        // Called each time the menu content composes. When it returns a country, that country is
        // listed first under a caption and divider, and again later in the full list.
        val detectedCountry = PhoneInputUtils.detectCountry(context)
        if (detectedCountry != null) {
            Text(
                text = stringResource(id = R.string.default_text),
                modifier = Modifier.padding(start = dp12),
                color = ClerkMaterialTheme.colors.mutedForeground,
                style = ClerkMaterialTheme.typography.labelSmall,
            )
            DropdownMenuItem(
                text = {
                    Text(text = detectedCountry.selectorText)
                },
                onClick = {
                    onDismissRequest()
                    onSelect(detectedCountry)
                },
            )
            HorizontalDivider(
                modifier =
                    Modifier.padding(
                        horizontal = dp4,
                    ),
                thickness = dp1,
                color = ClerkMaterialTheme.computedColors.inputBorder,
            )
        }
        // Every country in allCountries gets an item in list order, including the default and
        // detected ones.
        PhoneInputUtils.allCountries.forEach { country ->
            DropdownMenuItem(
                text = {
                    Text(text = country.selectorText)
                },
                onClick = {
                    onDismissRequest()
                    onSelect(country)
                },
            )
        }
    }
}

/**
 * Draws the selector button: flag, short name and a chevron inside a bordered box. The border
 * colour follows isExpanded.
 */
@Composable
private fun TextWithIcon(
    info: CountryInfo,
    isExpanded: Boolean,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier =
            Modifier
                .background(ClerkMaterialTheme.colors.background)
                .border(
                    dp1,
                    if (isExpanded) ClerkMaterialTheme.colors.primary else ClerkMaterialTheme.computedColors.inputBorder,
                    ClerkMaterialTheme.shape,
                ).padding(dp16)
                .then(modifier),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The flag text is shown as the CountryInfo provides it.
        Text(
            text = info.flag,
        )
        Spacer(Modifier.width(dp8))
        Text(
            text = info.countryShortName,
            color = ClerkMaterialTheme.colors.foreground,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.width(dp14))
        Icon(
            modifier = Modifier.size(dp24),
            painter = painterResource(id = R.drawable.ic_chevron_down),
            contentDescription = null,
            tint = ClerkMaterialTheme.colors.mutedForeground,
        )
    }
}

@Composable
@PreviewLightDark
private fun PreviewPhoneInput() {
    ClerkMaterialTheme {
    }
}
