package org.fenveto.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
private fun SourceSheetItem(item: JSONObject, scope: CoroutineScope, target: String, onPicked: (JSONObject) -> Unit, onDismiss: () -> Unit, onError: (String) -> Unit, busy: MutableState<Boolean>, error: MutableState<String>) {

    // The click lambda is rebuilt only when a keyed value changes. busy and error are passed
    // through as state holders.
    TextButton(
        onClick = remember(scope, target, item, onPicked, onDismiss, onError) {
            { NativeSourceSheetItemClick(item, scope, target, onPicked, onDismiss, onError, busy, error) }
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        // An item without a title shows an empty label.
        Text(item.optString("title"))
    }

}
