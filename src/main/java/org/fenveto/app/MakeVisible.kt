/*
 * Suspending helper that sets the given visibility flag to true.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableState

internal suspend fun makeVisible(visible: MutableState<Boolean>) {
    visible.value = true
}
