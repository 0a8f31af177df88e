/*
 * Renders the battle sheet body as one scrolling column whose content is chosen by two shared
 * values: the creation flag and the selected battle id. With the flag set it shows a creation form
 * whose fields are clamped as they are typed, and it posts a "battle-create" action. With no id it
 * lists the battles. Otherwise it reads the user's board entry, the battle mode and the lobby
 * state from the loaded detail JSON, then shows the lobby clock or results, join and watch
 * buttons, the live round or the answer form, and the host controls. Every value is a holder
 * passed in by the caller, read and written here through property delegates, so each change is
 * shared with the loader.
 */
package org.fenveto.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Attachment
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradalin.api.user.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

/*
 * The battle sheet's body (NativeBattleSheet loads and polls its state): the battle creation form,
 * the battle list, the battle status views and the answer and grading controls.
 */
@Composable
internal fun SheetContent(
    scope: CoroutineScope,
    conversationId: String,
    spectating: MutableState<Boolean>,
    solutionPhotos: SnapshotStateMap<Int, SolutionPhoto>,
    answers: SnapshotStateMap<Int, Any>,
    context: Context,
    creating: MutableState<Boolean>,
    battleIdState: MutableState<String>,
    detailState: MutableState<JSONObject?>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
    refreshKeyState: MutableIntState,
    loadedState: MutableState<Boolean>,
    stakeState: MutableState<String>,
    modeState: MutableState<String>,
    countState: MutableIntState,
    titleState: MutableState<String>,
    sourceVisible: MutableState<Boolean>,
    source: MutableState<JSONObject?>,
    members: MutableState<List<JSONObject>>,
    userState: State<User?>,
    selectedIds: MutableState<Set<String>>,
    list: MutableState<List<JSONObject>>,
    selectedIndex: MutableIntState,
    dialogVisible: MutableState<Boolean>,
    columnScope: ColumnScope,
) = with(columnScope) {
    // The user is read once per composition. When it is null, the member filter below excludes no
    // one (optString gives "" and never null), and both the board lookup and the host checks never
    // match.
    val user = readUser(userState)
    // Each `by` delegate reads and writes the caller's holder directly, so assignments below
    // change the shared state that the caller sees.
    var showFilePicker by sourceVisible
    val participants by members
    val battles by list
    var battleId by battleIdState
    var battleDetail by detailState
    var startingBattle by creating
    var title by titleState
    var mode by modeState
    var count by countState
    var stake by stakeState
    var sourceMaterial by source
    val selectedFighters by selectedIds
    // "View formal battle report" shows the ranked results view before the battle is completed.
    var showReport by remember(battleId) { mutableStateOf(false) }
    // busy gates nearly every button below, so no second action can be started from this body
    // while one is running.
    val busy by busyState
    val loaded by loadedState
    var error by errorState
    var refreshKey by refreshKeyState
    var questionIndex by selectedIndex
    var syncRequested by spectating

        // The column is capped at 88% of the sheet height and scrolls, so long participant,
        // question and option lists stay reachable.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.88f).verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The back arrow shows only in the form or in a battle view. It clears both
                // selectors to return to the list, and it also drops the detail and error so they
                // do not carry over into the next battle opened.
                if (startingBattle || battleId.isNotBlank()) {
                    IconButton(
                        onClick = { startingBattle = false; battleId = ""; battleDetail = null; error = "" },
                        enabled = !busy,
                        content = `ComposableSingletons$NativeBattleSheetKt`.allBattlesIcon,
                    )
                }
                Text(if (startingBattle) "Start a battle" else "Study battles", Modifier.weight(1f), fontFamily = WebsiteDisplay, fontSize = 30.sp)
                // Refresh fetches nothing itself: it clears the error and increments refreshKey,
                // the same holder that is handed to every battle action below.
                IconButton(
                    onClick = {
                        error = ""
                        refreshKey++
                    },
                    enabled = !busy,
                    content = `ComposableSingletons$NativeBattleSheetKt`.refreshBattlesIcon,
                )
            }
            // The bar shows until the first load finishes and again whenever an action is busy.
            if (!loaded || busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            if (startingBattle) {
                Text("Pick a topic and invite people in this conversation. You can play for free or set a SyllaPoints stake.", color = muted)
                // The topic is cut to 200 characters while typing. The create button also needs at
                // least 3 characters after trimming, so "  ab " keeps it disabled.
                OutlinedTextField(
                    title,
                    { title = it.take(200) },
                    Modifier.fillMaxWidth(),
                    label = `ComposableSingletons$NativeBattleSheetKt`.topicLabel,
                    singleLine = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both chips read and write the same mode string, so at most one is selected.
                    // A mode other than "mcq" or "theory" would select neither.
                    FilterChip(mode == "mcq", { mode = "mcq" }, label = `ComposableSingletons$NativeBattleSheetKt`.multipleChoiceLabel)
                    FilterChip(mode == "theory", { mode = "theory" }, label = `ComposableSingletons$NativeBattleSheetKt`.theoryLabel)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("$count questions", Modifier.weight(1f))
                    // Enabling keeps count within 1..50: minus is disabled at 1 and plus at 50, so
                    // a count that starts in range stays in range.
                    IconButton(
                        { count-- },
                        enabled = count > 1,
                        content = `ComposableSingletons$NativeBattleSheetKt`.fewerQuestionsIcon,
                    )
                    IconButton({ count++ }, enabled = count < 50, content = `ComposableSingletons$NativeBattleSheetKt`.moreQuestionsIcon)
                }
                // Only digits are kept, and at most five of them. For example "1a2,500" becomes
                // "12500", which is above the 10,000 limit, so the create button disables. An
                // empty field parses to 0, which means a free battle.
                OutlinedTextField(
                    stake,
                    { stake = it.filter(Char::isDigit).take(5) },
                    Modifier.fillMaxWidth(),
                    label = `ComposableSingletons$NativeBattleSheetKt`.stakeLabel,
                    supportingText = `ComposableSingletons$NativeBattleSheetKt`.stakeSupportingText,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // The button only raises the picker flag. Its label shows the chosen material's
                // title, and a material without a title gives an empty label, because optString
                // returns "" and not null.
                OutlinedButton({ showFilePicker = true }) {
                    Icon(Icons.Outlined.Attachment, null)
                    Text(sourceMaterial?.optString("title") ?: "Use course material")
                }
                sourceMaterial?.let {
                    TextButton({ sourceMaterial = null }, content = `ComposableSingletons$NativeBattleSheetKt`.removeMaterialLabel)
                }
                // The current user is left out of the invite list. Each checkbox reflects
                // membership in the selected set and passes the new checked value to
                // toggleSelected.
                participants.filter { it.optString("id") != user?.id }.forEach { person ->
                    val userId = person.getString("id")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(userId in selectedFighters, { checked -> toggleSelected(userId, selectedIds, checked) })
                        Text(person.optString("full_name", "Student"))
                    }
                }
                // The request body carries the trimmed title, the mode, the count, the selected
                // ids as a JSON array and the parsed stake (empty gives 0). sourceMaterialId is
                // added only when a material is attached. The trailing lambda closes the form and
                // opens the battle whose id it is handed.
                Button(
                    {
                        runBattleAction(
                            scope,
                            busyState,
                            errorState,
                            conversationId,
                            refreshKeyState,
                            JSONObject()
                                .put("action", "battle-create")
                                .put("title", title.trim())
                                .put("mode", mode)
                                .put("count", count)
                                .put("fighterIds", JSONArray(selectedFighters.toList()))
                                .put("stake", stake.toIntOrNull() ?: 0)
                                .also { body -> sourceMaterial?.let { body.put("sourceMaterialId", it.getString("id")) } }
                        ) { battle ->
                            startingBattle = false
                            battleId = battle.optString("id")
                        }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !busy && title.trim().length >= 3 && selectedFighters.isNotEmpty() && (stake.toIntOrNull() ?: 0) <= 10_000,
                    content = `ComposableSingletons$NativeBattleSheetKt`.createAndInviteLabel,
                )
            } else if (battleId.isBlank()) {
                // List view: shown when neither the form nor a battle is selected.
                Button({ startingBattle = true }, Modifier.fillMaxWidth(), content = `ComposableSingletons$NativeBattleSheetKt`.startFriendlyBattleLabel)
                // The empty message waits for the first load, so it does not appear while battles
                // are still being fetched.
                if (loaded && battles.isEmpty()) Text("No battles yet. Challenge your study partners to a quick round.", color = muted)
                battles.forEach { item ->
                    OutlinedCard(
                        {
                            // Opening a card selects its id and clears the previous detail and
                            // error. The battle view then renders from whatever detail is loaded
                            // for the new id.
                            battleId = item.getString("id")
                            battleDetail = null
                            error = ""
                        },
                        shape = RoundedCornerShape(18.dp),
                    ) {
                        Column(Modifier.fillMaxWidth().padding(14.dp)) {
                            Text(item.optString("title"), fontWeight = FontWeight.SemiBold)
                            // Only the first letter of the status is capitalised, so "active"
                            // shows as "Active". A missing question_count shows as 0.
                            Text("${item.optInt("question_count")} questions · ${item.optString("status").replaceFirstChar { it.uppercase() }}", color = muted, fontSize = 12.sp)
                            if (item.optString("status") == "active") Text("Watch live or enter the arena →", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
                        }
                    }
                }
            } else {
                // The detail is copied to a local so that every lookup below works from the same
                // object.
                val detail = battleDetail
                val battle = detail?.optJSONObject("battle")
                // orEmpty turns a missing detail into an empty board, so the counts below are 0
                // and the searches find nothing.
                val boardEntries = detail?.objects("participants").orEmpty()
                if (loaded && battle == null && error.isBlank()) Text("This battle is unavailable.")
                if (battle != null) {
                    val status = battle.optString("status")
                    // myEntry is null when the user is not on the board. myStatus is then null, so
                    // the join, answer and submitted branches are all skipped.
                    val myEntry = boardEntries.firstOrNull { it.optString("user_id") == user?.id }
                    val myStatus = myEntry?.optString("status")
                    val theory = battle.optString("mode") == "theory"
                    // Example: a lobby with one invited fighter and one joined fighter gives
                    // pendingInvites 1 and an active count of 1 < 2, so the view is waiting. When
                    // the invitee joins, pendingInvites becomes 0 and waiting ends.
                    val pendingInvites = boardEntries.count { it.optString("status") == "invited" && it.optString("role") == "fighter" }
                    val waitingForOpponent = status == "lobby" && pendingInvites > 0 && boardEntries.count { it.optString("role") == "fighter" && it.optString("status") in listOf("joined", "submitted") } < 2
                    // The questions are parsed once for each distinct questions_json string.
                    // Malformed or empty JSON gives an empty array, which shows "0 questions" and
                    // no question card.
                    val questions = remember(battle.optString("questions_json")) { runCatching { JSONArray(battle.optString("questions_json")) }.getOrElse { JSONArray() } }
                    Text(battle.optString("title"), fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                    Text("${questions.length()} questions · ${status.replaceFirstChar { it.uppercase() }}", color = muted)
                    if (waitingForOpponent) {
                        // created_at is parsed as an ISO timestamp with milliseconds and a zone.
                        // If parsing fails or gives null, the current time is used, so the clock
                        // starts at 00:00. The value is kept until a different battle is opened.
                        val createdAt = remember(battleId) {
                            runCatching {
                                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US).parse(battle.optString("created_at"))?.time
                            }.getOrNull() ?: System.currentTimeMillis()
                        }
                        val elapsedState = remember(battleId) { mutableIntStateOf(0) }
                        val elapsed by elapsedState
                        // Ticks the lobby clock once a second from the battle's creation time.
                        LaunchedEffect(createdAt) { tickBattleSeconds(createdAt, elapsedState) }
                        // Elapsed seconds are shown as minutes and seconds: 125 gives "02:05".
                        // Minutes are not capped, so 6000 gives "100:00".
                        Text("Waiting for an opponent · %02d:%02d".format(elapsed / 60, elapsed % 60), color = muted)
                    } else if (status == "completed" || showReport) {
                        // Only submitted entries are ranked, ordered by the score comparator and
                        // numbered from 1. A null score reads "Not graded yet". Otherwise theory
                        // adds " pts" and multiple choice adds "%", so 87.5 shows "87.5%".
                        boardEntries.filter { it.optString("status") == "submitted" }.sortedWith(NativeBattleSheetScoreComparator()).forEachIndexed { index, person ->
                            ListItem({ Text("${index + 1}. ${person.optString("user_name")}") }, trailingContent = { Text(if (person.isNull("score")) "Not graded yet" else "${person.optDouble("score")}${if (theory) " pts" else "%"}") })
                        }
                    }
                    // Joining, answering and the host's report and finish buttons are offered only
                    // while the battle is in the lobby or active.
                    if (status in listOf("lobby", "active")) {
                        if (myStatus == "invited") {
                            // A stake_amount that is 0 or missing gives the plain "Join battle"
                            // label.
                            val stakePoints = battle.optInt("stake_amount")
                            Button({ runBattleAction(scope, busyState, errorState, conversationId, refreshKeyState, battleAction(battleIdState, "battle-join")) }, enabled = !busy) {
                                Text(if (stakePoints > 0) "Join · $stakePoints points" else "Join battle")
                            }
                            // Watching sets the spectating flag, which lets an invited user pass
                            // the round condition below without joining.
                            OutlinedButton({ syncRequested = true }, content = `ComposableSingletons$NativeBattleSheetKt`.watchAsSpectatorLabel)
                        }
                        // The live round needs a sync object in the detail, and the user must not
                        // still be an invitee unless they asked to watch. The `!!` below rests on
                        // the sync object that this same condition just read from battleDetail.
                        if (battleDetail?.optJSONObject("sync") != null && (myStatus != "invited" || syncRequested)) {
                            if (myEntry?.optString("role") != "fighter") {
                                Text("Spectator view", color = MaterialTheme.colorScheme.primary)
                            }
                            NativeBattleRound(
                                battleDetail!!,
                                user?.id.orEmpty(),
                                conversationId,
                                { refreshKey++ },
                            )
                        } else if (!waitingForOpponent && myStatus == "joined" && myEntry?.optString("role") == "fighter") {
                            // The answer form is for a joined fighter when there is no sync
                            // object. An index outside the array gives a null question, so only
                            // the navigation and submit controls show.
                            val question = questions.optJSONObject(questionIndex)
                            if (question != null) {
                                Text("Question ${questionIndex + 1} of ${questions.length()}", color = muted, fontSize = 13.sp)
                                // Progress is the 1-based position over the total: question 3 of
                                // 10 gives 0.3.
                                LinearProgressIndicator({ (questionIndex + 1f) / questions.length() }, Modifier.fillMaxWidth())
                                NativeAnswer("${questionIndex + 1}. ${question.optString("question")}")
                                // A theory answer is stored as a String under the question index
                                // and cut to 3000 characters. A photo for the same index goes into
                                // the separate photo map through updatePhoto.
                                if (theory) {
                                    OutlinedTextField(
                                        answers[questionIndex] as? String ?: "",
                                        { answers[questionIndex] = it.take(3000) },
                                        Modifier.fillMaxWidth(),
                                        placeholder = `ComposableSingletons$NativeBattleSheetKt`.explainAnswerPlaceholder,
                                        minLines = 2,
                                    )
                                    SolutionPhotoPicker(
                                        solutionPhotos[questionIndex],
                                        !busy,
                                        { photo -> updatePhoto(solutionPhotos, questionIndex, photo) },
                                        { error = it },
                                    )
                                } else {
                                    // Options may be objects with a "text" field or plain strings.
                                    // The chosen option's Int index is stored, which is why the
                                    // answers map holds Any and mixes Strings and Ints.
                                    val options = question.optJSONArray("options") ?: JSONArray()
                                    for (index in 0 until options.length()) {
                                        val label = options.optJSONObject(index)?.optString("text") ?: options.optString(index)
                                        FilterChip(
                                            answers[questionIndex] == index,
                                            { answers[questionIndex] = index },
                                            label = { NativeAnswer(label) },
                                            modifier = Modifier.fillMaxWidth(),
                                        )
                                    }
                                }
                            }
                            // Previous and next keep questionIndex between 0 and the last
                            // question.
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                OutlinedButton(
                                    { questionIndex-- },
                                    enabled = !busy && questionIndex > 0,
                                    content = `ComposableSingletons$NativeBattleSheetKt`.previousQuestionLabel,
                                )
                                // The count is the union of answer and photo keys, so a question
                                // with both text and a photo counts once.
                                Text("${answers.keys.union(solutionPhotos.keys).size} answered", Modifier.align(Alignment.CenterVertically), color = muted)
                                Button(
                                    { questionIndex++ },
                                    enabled = !busy && questionIndex + 1 < questions.length(),
                                    content = `ComposableSingletons$NativeBattleSheetKt`.nextQuestionLabel,
                                )
                            }
                            // Submit enables when any photo exists, or when any answer is a choice
                            // index or non-blank text. Only blank strings leave it disabled.
                            // Whether any photo exists is passed to submitAnswers as its first
                            // argument.
                            Button(
                                {
                                    submitAnswers(solutionPhotos.isNotEmpty(), answers, solutionPhotos, scope, battleIdState, busyState, errorState, conversationId, refreshKeyState, context)
                                },
                                Modifier.fillMaxWidth(),
                                enabled = !busy && (solutionPhotos.isNotEmpty() || answers.values.any { it !is String || it.isNotBlank() }),
                                content = `ComposableSingletons$NativeBattleSheetKt`.submitAnswersLabel,
                            )
                        } else if (myStatus == "submitted") {
                            Text("Answers submitted. Check back for the results.", color = MaterialTheme.colorScheme.primary)
                        }
                        // The report and finishing are offered only to the host, and only after at
                        // least one fighter has submitted.
                        if (battle.optString("host_id") == user?.id && boardEntries.any { it.optString("status") == "submitted" && it.optString("role") == "fighter" }) {
                            // showReport is remembered per battleId, so opening another battle
                            // hides the report again.
                            OutlinedButton({ showReport = true }, enabled = !busy) { Text("View formal battle report") }
                            // Finishing only opens the confirmation dialog. The finish request
                            // itself is not sent from here.
                            Button({ setDialogVisible(dialogVisible, true) }, enabled = !busy, content = `ComposableSingletons$NativeBattleSheetKt`.finishAndGradeLabel)
                        }
                    }
                    // Only the host grades, once every answer is in ("grading").
                    if (status == "grading" && battle.optString("host_id") == user?.id) {
                        // The grade request carries the battle id read from battleIdState.
                        Button(
                            {
                                runBattleAction(scope, busyState, errorState, conversationId, refreshKeyState, battleAction(battleIdState, "battle-grade"))
                            },
                            enabled = !busy,
                            content = `ComposableSingletons$NativeBattleSheetKt`.gradeSolutionsLabel,
                        )
                    }
                    // The full roster with each person's status is listed under every battle view,
                    // whatever the battle's status.
                    boardEntries.forEach { person ->
                        Text("${person.optString("user_name")} · ${person.optString("status")}", color = muted, fontSize = 13.sp)
                    }
                }
            }
            // The bottom spacer leaves 18dp of room under the last control when the column is
            // scrolled to the end.
            Spacer(Modifier.height(18.dp))
        }
}
