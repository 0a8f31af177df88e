/*
 * Holds a bottom sheet that gathers a request for a study set, a renderer that steps through a
 * study set stored as JSON in a message, and a function that flattens the same JSON into numbered
 * text. NativeStudyModePanel keeps the topic, item count and context choice locally and passes
 * them to the generate callback. NativeStudyMessage turns three accepted JSON shapes into one set
 * with mode, topic and items, then shows one item at a time. Objective questions are graded on the
 * device, while typed or photographed answers go through markStudyAnswer. Per-item state is keyed
 * on the message text and the item index, so moving between items resets it.
 */
package org.fenveto.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Sheet for choosing a topic, an item count from 1 to maxCount and whether to use the
 * conversation; generate receives the trimmed topic, the count and the context flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeStudyModePanel(
    mode: String,
    maxCount: Int,
    hasContext: Boolean,
    busy: Boolean,
    dismiss: () -> Unit,
    sourceTitle: String? = null,
    error: String? = null,
    onAttach: () -> Unit = {},
    generate: (String, Int, Boolean) -> Unit
) {
    // These three values are keyed on mode, so switching mode clears the topic, resets the count
    // to 5 and resets the checkbox to hasContext.
    var topic by remember(mode) { mutableStateOf("") }
    var count by remember(mode) { mutableIntStateOf(5) }
    var useContext by remember(mode) { mutableStateOf(hasContext) }
    // Runs on first composition and whenever maxCount changes, so a count of 5 becomes 3 when
    // maxCount is 3.
    LaunchedEffect(maxCount) { count = count.coerceIn(1, maxCount) }
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dismiss requests are ignored while busy, so the sheet stays open until the request finishes.
    ModalBottomSheet(onDismissRequest = { if (!busy) dismiss() }, sheetState = state, containerColor = paper) {
        // The content is capped at 560dp and scrolls, and imePadding keeps the fields above the
        // on-screen keyboard.
        Column(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .heightIn(max = 560.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Any mode other than objective or theory gets the flashcard heading.
            Text(
                when (mode) {
                    "objective" -> "Build your practice"
                    "theory" -> "Work through theory"
                    else -> "Make it memorable"
                },
                fontFamily = WebsiteDisplay,
                fontSize = 29.sp,
                lineHeight = 33.sp
            )
            Text("Choose your source, then make a set to study at your pace.", color = muted, fontSize = 14.sp)
            OutlinedButton(
                onClick = onAttach,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp)
            ) {
                Icon(Icons.Outlined.AttachFile, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(sourceTitle ?: "Add a file or library material", maxLines = 1)
            }
            OutlinedTextField(
                value = topic,
                onValueChange = { topic = it.take(300) },
                label = { Text("Topic") },
                placeholder = { Text("What should it cover?") },
                enabled = !busy,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // The checkbox appears only when hasContext is true, but useContext is remembered per
            // mode only, so it can keep an earlier value; canGenerate checks hasContext as well.
            if (hasContext) Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(useContext, { useContext = it }, enabled = !busy)
                Text("Use this conversation", fontSize = 13.sp)
            }
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text("$count items")
                // Minus and plus keep the count within 1..maxCount and are disabled at each end.
                TextButton(onClick = { count = (count - 1).coerceAtLeast(1) }, enabled = !busy && count > 1) { Text("-") }
                TextButton(onClick = { count = (count + 1).coerceAtMost(maxCount) }, enabled = !busy && count < maxCount) { Text("+") }
            }
            if (error != null) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            // At least one source is needed: a non-blank topic, the ticked conversation when one
            // is offered, or an attached source. A blank topic with no attachment and an unticked
            // box leaves the button disabled.
            val canGenerate = !busy && (topic.isNotBlank() || (hasContext && useContext) || sourceTitle != null)
            Button(
                onClick = { generate(topic.trim(), count, useContext) },
                enabled = canGenerate,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                shape = RoundedCornerShape(16.dp)
            ) { Text(if (busy) "Building your set…" else "Generate " + when (mode) { "flashcards" -> "flashcards"; "objective" -> "MCQs"; else -> "theory questions" }) }
        }
    }
}

/**
 * Renders a message as an interactive study set when its JSON holds items, and otherwise as a
 * plain answer.
 */
@Composable
fun NativeStudyMessage(text: String, modifier: Modifier = Modifier) {
    // Parsing runs once per text, and invalid JSON gives null, which leads to the plain-answer
    // path.
    val root = remember(text) { runCatching { JSONObject(text) }.getOrNull() }
    // The preferred shape is nativeStudySet. flashcardsData is rebuilt with mode flashcards and
    // its cards as items, and quizData keeps its own mode with its questions as items.
    val set = root?.optJSONObject("nativeStudySet")
        ?: root?.optJSONObject("flashcardsData")?.let { JSONObject().put("mode", "flashcards").put("topic", it.optString("topic")).put("items", it.optJSONArray("cards")) }
        ?: root?.optJSONObject("quizData")?.let { JSONObject().put("mode", it.optString("mode")).put("topic", it.optString("topic")).put("items", it.optJSONArray("questions")) }
    val items = set?.optJSONArray("items")
    // Anything that isn't a study set with items renders as a plain answer.
    if (set == null || items == null || items.length() == 0) {
        // Uses the root's text field when present, otherwise the raw message.
        NativeAnswer(root?.optString("text", text) ?: text, modifier); return
    }
    // The index is keyed on text alone, so a new message starts again at its first item.
    var index by remember(text) { mutableIntStateOf(0) }
    // Keying on index as well means stepping to another item clears the reveal, selection, typed
    // answer, photo, marks and errors.
    var revealed by remember(text, index) { mutableStateOf(false) }
    var selected by remember(text, index) { mutableIntStateOf(-1) }
    var theoryAnswer by remember(text, index) { mutableStateOf("") }
    var markResult by remember(text, index) { mutableStateOf<JSONObject?>(null) }
    var markError by remember(text, index) { mutableStateOf("") }
    var solutionPhoto by remember(text, index) { mutableStateOf<SolutionPhoto?>(null) }
    var marking by remember(text, index) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val mode = set.optString("mode")
    // The index stays within 0 until items.length() because Previous and Next are disabled at the
    // ends.
    val item = items.getJSONObject(index)
    val accents = listOf(
        Color(0xFFE2EBD7), Color(0xFFF4E4C9), Color(0xFFDBE8F1), Color(0xFFF0DDE1), Color(0xFFE6DFF1)
    ).map {
        // On dark surfaces, blend the pastels into the surface colour so each
        // card keeps a distinct hue without glaring.
        if (MaterialTheme.colorScheme.surface.luminance() < 0.3f)
            // With a fraction of 0.12, the result is 12% pastel and 88% surfaceContainer.
            lerp(MaterialTheme.colorScheme.surfaceContainer, it, 0.12f) else it
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(set.optString("topic"), fontFamily = WebsiteDisplay, fontSize = 24.sp)
        if (mode == "flashcards") {
            // Tapping the card flips between front and back, and the accent cycles by index, so
            // the sixth card reuses the first colour.
            Card(
                onClick = { revealed = !revealed },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 210.dp),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = accents[index % accents.size])
            ) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    Text(if (revealed) "THE ANSWER" else "THINK IT THROUGH", fontSize = 11.sp, color = MaterialTheme.colorScheme.primary)
                    // Cross-fade between the question and the answer.
                    AnimatedContent(
                        targetState = revealed,
                        transitionSpec = { fadeIn(tween(160)) togetherWith fadeOut(tween(100)) },
                        label = "Reveal flashcard"
                    ) { showAnswer ->
                        NativeAnswer(item.optString(if (showAnswer) "back" else "front"))
                    }
                    Text("Tap to " + if (revealed) "see the question" else "reveal the answer", fontSize = 12.sp, color = muted)
                }
            }
        } else {
            // Objective questions with options are graded on the spot; anything
            // else takes a typed or photographed answer that is sent for marking.
            NativeAnswer(item.optString("question"))
            val options = item.optJSONArray("options")
            // The text-answer path covers theory mode and also objective or mcq items that have no
            // options array.
            if ((mode != "objective" && mode != "mcq") || options == null) {
                // Typed working is capped at 12,000 characters.
                OutlinedTextField(theoryAnswer, { theoryAnswer = it.take(12_000) }, label = { Text("Your working") }, minLines = 3, enabled = !marking, modifier = Modifier.fillMaxWidth())
                SolutionPhotoPicker(solutionPhoto, !marking, { solutionPhoto = it }, { markError = it })
                // Marking needs typed text or a photo, and is blocked while a request is running.
                val canMark = (theoryAnswer.isNotBlank() || solutionPhoto != null) && !marking
                // Setting marking first disables the field, the picker and navigation, and clears
                // any earlier error.
                Button(onClick = {
                    marking = true; markError = ""
                    scope.launch {
                        runCatching {
                            // markResult is replaced only on success, so after a failure the
                            // previous result stays visible above the error.
                            markResult = markStudyAnswer(item, theoryAnswer, solutionPhoto)
                        }.onFailure { markError = it.message ?: "Marking failed" }
                        // Reached after success or failure, which re-enables input either way.
                        marking = false
                    }
                }, enabled = canMark) { Text(if (marking) "Reading your working…" else "Mark my answer") }
                markResult?.let {
                    // The score is read as a double, so a reply of 7 shows as 7.0, and maxScore
                    // defaults to 10 when absent.
                    Text("${it.optDouble("score")} / ${it.optInt("maxScore", 10)} marks", fontFamily = WebsiteDisplay, fontSize = 24.sp)
                    NativeAnswer(it.optString("feedback"))
                    // One card per criterion, in array order, showing earned against possible
                    // marks.
                    it.optJSONArray("criteria")?.let { crit ->
                        for (i in 0 until crit.length()) {
                            val c = crit.getJSONObject(i)
                            OutlinedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
                                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Text("${c.optString("criterion")} · ${c.optDouble("earned")} / ${c.optDouble("possible")}", fontSize = 14.sp)
                                    // Evidence is quoted only when it is non-blank.
                                    if (c.optString("evidence").isNotBlank()) NativeAnswer("“${c.optString("evidence")}”")
                                    NativeAnswer(c.optString("reason"))
                                }
                            }
                        }
                    }
                }
                if (markError.isNotBlank()) Text(markError, color = MaterialTheme.colorScheme.error)
                // In this path, revealed toggles the model answer instead of flipping a card.
                TextButton(onClick = { revealed = !revealed }) { Text(if (revealed) "Hide model answer" else "Read model answer") }
                if (revealed) NativeAnswer(item.optString("modelAnswer"))
            } else {
                // Letters come from an offset of 'A', so index 2 is labelled C.
                repeat(options.length()) { i ->
                    val answered = selected >= 0
                    // The first tap sets selected, which disables every option for this item.
                    OutlinedButton(onClick = { selected = i }, enabled = !answered, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                        NativeAnswer("${'A' + i}. ${options.getString(i)}", Modifier.fillMaxWidth(), false)
                    }
                }
                if (selected >= 0) {
                    // optInt returns 0 when correctOptionIndex is missing, so option A is then
                    // treated as correct.
                    val correct = item.optInt("correctOptionIndex")
                    Text(if (selected == correct) "Correct. Well done." else "The correct answer is ${'A' + correct}.", color = MaterialTheme.colorScheme.primary)
                    // Falls back to modelAnswer when there is no explanation.
                    NativeAnswer(item.optString("explanation", item.optString("modelAnswer")))
                }
            }
        }
        // Navigation is disabled while marking, so a pending result cannot land after the user has
        // moved on.
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            TextButton(onClick = { index-- }, enabled = index > 0 && !marking) { Text("Previous") }
            Text("${index + 1} / ${items.length()}", fontSize = 13.sp)
            TextButton(onClick = { index++ }, enabled = index + 1 < items.length() && !marking) { Text("Next") }
        }
    }
}

/**
 * Flattens the same three JSON shapes into text: the topic, then each numbered item with its
 * prompt, lettered options and answer. Any parse or access error returns the input unchanged.
 */
fun studyPlainText(text: String): String = runCatching {
    val root = JSONObject(text)
    val set = root.optJSONObject("nativeStudySet") ?: root.optJSONObject("flashcardsData") ?: root.optJSONObject("quizData")
    // The items array may be named items, cards or questions, depending on the shape.
    val items = set?.optJSONArray("items") ?: set?.optJSONArray("cards") ?: set?.optJSONArray("questions")
    // Without a set and items, the result is the root's text field, or the raw input when that
    // field is absent.
    if (set == null || items == null) root.optString("text", text) else buildString {
        // The topic heads the text, falling back to the root's text field.
        appendLine(set.optString("topic", root.optString("text")))
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            appendLine()
            // The prompt is the front for flashcards and the question otherwise.
            appendLine("${i + 1}. ${item.optString("front", item.optString("question"))}")
            item.optJSONArray("options")?.let { opts -> for (j in 0 until opts.length()) appendLine("${'A' + j}. ${opts.getString(j)}") }
            // The answer is taken from back, then modelAnswer, then explanation, and is left out
            // when blank.
            item.optString("back", item.optString("modelAnswer", item.optString("explanation"))).takeIf { it.isNotBlank() }?.let(::appendLine)
        }
    }.trim()
}.getOrDefault(text)
