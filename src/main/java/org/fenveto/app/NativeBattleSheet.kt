/*
 * Shows a modal bottom sheet of study battles for target: with no battle selected it fetches the
 * battle list, otherwise it fetches the chosen battle's detail and then re-fetches it every two
 * seconds. All screen state lives in remembered holders created here and handed to SheetContent,
 * which reads and changes them. The effects restart when their key values change, so writing
 * selected, refreshKey, busy or creating starts new loads. Opening creation loads target's
 * members. A source sheet and a finish dialog can overlay the sheet, and the dialog runs the
 * battle-grade action.
 */
package org.fenveto.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import com.dradalin.api.Clerk
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
fun NativeBattleSheet(target: String, initial: String, dismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val userState = Clerk.userFlow.collectAsState()
    // A blank selection means the list view, so initial can open the list or go straight to one
    // battle.
    val selected = remember { mutableStateOf(initial) }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val list = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val members = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val creating = remember { mutableStateOf(false) }
    val sourceVisible = remember { mutableStateOf(false) }
    val source = remember { mutableStateOf<JSONObject?>(null) }
    val dialogVisible = remember { mutableStateOf(false) }
    val stake = remember { mutableStateOf("") }
    val questionType = remember { mutableStateOf("mcq") }
    val questionCount = remember { mutableIntStateOf(5) }
    val title = remember { mutableStateOf("") }
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val busy = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // This counter only needs to change to re-run the first load effect without changing the
    // selection. It is handed to SheetContent and runBattleAction for that purpose.
    val refreshKey = remember { mutableIntStateOf(0) }
    val selectedKey = selectedOf(selected)
    // Keying these on the selected battle gives each battle fresh answers, photo drafts, question
    // index and spectator choice, so nothing carries over when switching battles.
    val answers = remember(selectedKey) { mutableStateMapOf<Int, Any>() }
    val drafts = remember(selectedKey) { mutableStateMapOf<Int, SolutionPhoto>() }
    val selectedIndex = remember(selectedKey) { mutableIntStateOf(0) }
    val spectating = remember(selectedKey) { mutableStateOf(false) }
    // The reconnect value is also a key, so a reconnect reloads the current view. loaded is
    // cleared before the request and restored in finally, so it ends true after success, failure
    // or cancellation.
    LaunchedEffect(selectedOf(selected), refreshKeyOf(refreshKey), LocalReconnects.current) {
        setLoaded(loaded, false)
        try {
            if (selectedOf(selected).isBlank()) {
                setList(list, objects(StudyApi.call("battles&target=" + asQuery(target)), "battles"))
            } else {
                setDetail(detail, StudyApi.call("battle&id=" + asQuery(selectedOf(selected))))
            }
        } catch (err: Exception) {
            // Rethrowing cancellation lets the old request stop when a key changes or the sheet
            // leaves composition. Any other failure becomes the error text.
            if (err is CancellationException) throw err
            setError(error, err.message.orEmpty())
        } finally {
            setLoaded(loaded, true)
        }
    }
    // Refreshes the open battle every two seconds while nothing is running.
    LaunchedEffect(selectedOf(selected), isBusy(busy)) {
        // Setting busy restarts this effect and stops polling. When busy turns false, polling
        // resumes and the first fetch comes only after a full two-second delay.
        if (selectedOf(selected).isBlank() || isBusy(busy)) return@LaunchedEffect
        while (true) {
            delay(2_000)
            // Polling failures are swallowed so one bad fetch does not end the loop, and the error
            // text is left as it was.
            try { setDetail(detail, StudyApi.call("battle&id=" + asQuery(selectedOf(selected)))) } catch (err: Exception) { if (err is CancellationException) throw err }
        }
    }
    // Members load each time creating turns true and are not reloaded while it stays true.
    LaunchedEffect(isCreating(creating)) {
        if (!isCreating(creating)) return@LaunchedEffect
        try {
            setMembers(members, objects(StudyApi.call("battle-members&target=" + asQuery(target)), "members"))
        } catch (err: Exception) {
            if (err is CancellationException) throw err
            setError(error, err.message.orEmpty())
        }
    }
    // With skipPartiallyExpanded set, the sheet opens fully expanded instead of stopping half way.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = sheetState,
        containerColor = paper,
    ) {
        // columnScope passes on the sheet content's ColumnScope receiver.
        SheetContent(scope, target, spectating, drafts, answers, context, creating, selected, detail, error, busy, refreshKey, loaded, stake, questionType, questionCount, title, sourceVisible, source, members, userState, selectedIds, list, selectedIndex, dialogVisible, columnScope = this)
    }
    if (isSourceVisible(sourceVisible)) {
        NativeSourceSheet(
            onDismiss = { setSourceVisible(sourceVisible, false) },
            onAttached = { setSource(source, it) },
            onMessage = { setError(error, it) },
        )
    }
    // Confirming hides the dialog first, then grades the selected battle through runBattleAction,
    // which gets busy, error and refreshKey.
    if (isDialogVisible(dialogVisible)) AlertDialog(
        onDismissRequest = { setDialogVisible(dialogVisible, false) },
        confirmButton = { TextButton({ setDialogVisible(dialogVisible, false); runBattleAction(scope, busy, error, target, refreshKey, battleAction(selected, "battle-grade")) }, content = `ComposableSingletons$NativeBattleSheetKt`.finishBattleLabel) },
        dismissButton = { TextButton({ setDialogVisible(dialogVisible, false) }, content = `ComposableSingletons$NativeBattleSheetKt`.keepOpenLabel) },
        title = `ComposableSingletons$NativeBattleSheetKt`.finishBattleTitle,
        text = `ComposableSingletons$NativeBattleSheetKt`.finishBattleText,
    )
}
