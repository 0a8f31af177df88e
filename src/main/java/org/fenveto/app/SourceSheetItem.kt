package org.fenveto.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun SourceSheetItem(item: JSONObject, scope: CoroutineScope, target: String?, onPicked: (JSONObject) -> Unit, onDismiss: () -> Unit, onError: (String) -> Unit, busy: MutableState<Boolean>, error: MutableState<String>) {

    // The click action is rebuilt only when a keyed value changes. busy and error are passed
    // through as state holders.
    TextButton(
        onClick = remember(scope, target, item, onPicked, onDismiss, onError) {
            AttachSourceClick(scope, busy, target, item, onPicked, onDismiss, onError, error)
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        SourceSheetRowContent(item)(this)
    }

}
