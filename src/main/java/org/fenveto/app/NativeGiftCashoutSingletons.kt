/*
 * Defines composable text lambdas for the gift card cashout screens as top-level values. Each one
 * is created once and shared by every caller.
 */
package org.fenveto.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val giftCardCashoutTitleLambda: @Composable () -> Unit = { Text("Gift card cashout") }
/**
 * The RowScope receiver lets this value fill a slot typed RowScope.() -> Unit. Lambdas without a
 * receiver, like the one above, fit plain () -> Unit slots.
 */
internal val backButtonLabelLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("Back") }
internal val deliveryEmailLabelLambda: @Composable () -> Unit = { Text("Delivery email") }
internal val reloadGiftCardsLabelLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("Reload gift cards") }
internal val confirmRequestLabelLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("Confirm request") }
internal val cancelLabelLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("Cancel") }
internal val confirmGiftCardCashoutTitleLambda: @Composable () -> Unit = { Text("Confirm gift card cashout") }
internal val keepPointsLabelLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("Keep my points") }
internal val confirmSyllaPlusGiftTitleLambda: @Composable () -> Unit = { Text("Confirm SyllaPlus gift") }
