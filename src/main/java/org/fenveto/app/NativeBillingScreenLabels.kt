/*
 * Holds fixed English composable lambdas for the titles, back icon, button labels and
 * cancel-renewal prompt of a paid-membership screen, defined once as values so callers can pass
 * them straight into slot parameters instead of building new lambdas.
 */
package org.fenveto.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val syllaPlusTitle: @Composable () -> Unit = {
    Text("SyllaPlus")
}

/**
 * The second argument is the icon's content description, which accessibility services read aloud;
 * it is not drawn on screen.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.ArrowBack, "Back")
}

internal val giftCodeTitle: @Composable () -> Unit = {
    Text("SyllaPlus gift code")
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so this label and the ones
 * below can be passed there directly.
 */
internal val redeemGiftCodeButtonText: @Composable RowScope.() -> Unit = {
    Text("Redeem gift code")
}

internal val readPaymentTermsButtonText: @Composable RowScope.() -> Unit = {
    Text("Read payment terms")
}

internal val managePaymentsButtonText: @Composable RowScope.() -> Unit = {
    Text("Manage payments")
}

internal val cancelAutoRenewalButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel automatic renewal")
}

internal val cancelRenewalButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel renewal")
}

internal val keepMembershipButtonText: @Composable RowScope.() -> Unit = {
    Text("Keep membership")
}

internal val cancelRenewalQuestionTitle: @Composable () -> Unit = {
    Text("Cancel renewal?")
}

internal val cancelRenewalBodyText: @Composable () -> Unit = {
    Text("Your current paid access continues until its period ends. Future automatic charges will be stopped.")
}
