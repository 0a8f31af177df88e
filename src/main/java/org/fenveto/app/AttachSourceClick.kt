/*
 * Wraps a click handler as a function object that launches attachSource in the given scope,
 * passing every callback and state through unchanged.
 */
package org.fenveto.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Starts attaching the source unless an attach is already running. */
internal class AttachSourceClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val target: String?,
    private val source: JSONObject,
    private val onPicked: (JSONObject) -> Unit,
    private val onDismiss: () -> Unit,
    private val onError: (String) -> Unit,
    private val error: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // busy doubles as a guard: it is set before launching so repeated taps are ignored until
        // attachSource clears it in its finally block.
        if (!busy.value) {
            busy.value = true
            scope.launch {
                attachSource(
                    target,
                    source,
                    onPicked,
                    onDismiss,
                    onError,
                    error,
                    busy
                )
            }
        }
    }
}
