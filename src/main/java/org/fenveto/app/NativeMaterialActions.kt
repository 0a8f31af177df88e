/*
 * Shows share, reviews and save actions for one Material, along with the dialogs they open. A save
 * first asks the system document picker for a destination. It then runs saveFileCoroutine in the
 * composition's coroutine scope, and that function drives the countdown, the error text and the
 * dialog visibility through callbacks. The reviews dialog is filled by a LaunchedEffect that calls
 * StudyApi. The effect is keyed on dialog visibility, a revision counter and LocalReconnects, so
 * it reloads whenever submitReview calls onSaved. All of this state is held in remember, so it
 * lasts across recompositions but resets when the composable leaves the composition.
 */
package org.fenveto.app

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun NativeMaterialActions(material: Material) { val context = LocalContext.current
  val scope = rememberCoroutineScope()
  var showReviews by remember { mutableStateOf(false) }
  var reviewsData by remember { mutableStateOf<JSONObject?>(null) }
  var reviewError by remember { mutableStateOf("") }
  var saveError by remember { mutableStateOf("") }
  var rating by remember { mutableIntStateOf(0) }
  var reviewText by remember { mutableStateOf("") }
  var reviewsLoading by remember { mutableStateOf(false) }
  var saving by remember { mutableStateOf(false) }
  // Used only as a LaunchedEffect key. Incrementing it reruns the reviews load even though
  // showReviews stays true.
  var reviewRevision by remember { mutableIntStateOf(0) }
  var showSaveDialog by remember { mutableStateOf(false) }
  var countdownSeconds by remember { mutableIntStateOf(0) }
  // Holds the running save so both the Cancel button and dialog dismissal can cancel it. Each new
  // save replaces it.
  var saveJob by remember { mutableStateOf<Job?>(null) }

  // A blank mime falls back to PDF for the picker's document type, for example "" becomes
  // "application/pdf".
  val mime = material.mime.ifBlank { "application/pdf" }

  val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mime)) uri@{ uri ->
    if (uri == null) return@uri

    showSaveDialog = true
    saveError = ""
    // The job runs in the remembered scope, so it is cancelled if this composable leaves the
    // composition.
    saveJob = scope.launch {
      saveFileCoroutine(
        material = material,
        context = context,
        destination = uri,
        onCountdown = { countdownSeconds = it },
        onError = { saveError = it },
        onDialogChange = { showSaveDialog = it }
      )
    }
  }

  // Reloads the reviews whenever the dialog opens or a review was saved
  LaunchedEffect(showReviews, reviewRevision, LocalReconnects.current) {
    // Closing the dialog changes a key, which cancels any load still in flight. The restarted
    // effect then exits here.
    if (!showReviews) return@LaunchedEffect

    reviewsLoading = true
    reviewError = ""
    try {
      // The id is URL-encoded so characters such as "&" or spaces cannot split the query string.
      reviewsData = StudyApi.call("reviews&material=${URLEncoder.encode(material.id, "UTF-8")}")
      reviewsData?.optJSONArray("reviews")?.let { reviews ->
        for (index in 0 until reviews.length()) {
          val item = reviews.getJSONObject(index)
          // The user's own review pre-fills the stars and text. If several entries are marked own,
          // the last one wins; if none are, the earlier values stay.
          if (item.optBoolean("own")) {
            rating = item.optInt("rating")
            reviewText = item.optString("review")
          }
        }
      }
    } catch (error: CancellationException) {
      // Cancellation is rethrown so that closing the dialog ends the coroutine instead of showing
      // an error message.
      throw error
    } catch (error: Exception) {
      reviewError = error.message ?: "Reviews could not be loaded."
    } finally {
      // This also runs on cancellation, so the progress bar never stays stuck on.
      reviewsLoading = false
    }
  }

  Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    // Builds a preview link from material.id and hands it to the system chooser.
    TextButton(
      onClick = {
        val shareUrl = "https://studyhub.example/dashboard/preview?id=${material.id}"
        context.startActivity(
          Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
              // The plain-text type lets any app that accepts shared text appear in the chooser.
              type = "text/plain"
              putExtra(Intent.EXTRA_TEXT, shareUrl)
            },
            "Share material link"
          )
        )
      }
    ) { Text("Share", fontSize = 20.sp) }

    TextButton(onClick = { showReviews = true }) {
      Text("Reviews", fontSize = 20.sp)
    }

    // Disabled while a save is showing, so a second save cannot replace saveJob. The title's
    // characters \ / : * ? " < > | become "_", so "Ch 1: Intro?" becomes "Ch 1_ Intro_". An image
    // mime such as "image/png" gives ".png"; every other type gives ".pdf".
    TextButton(
      enabled = !showSaveDialog,
      onClick = {
        val safeTitle = material.title.replace(Regex("[\\/:*?\"<>|]"), "_")
        val extension = if (material.mime.startsWith("image/")) "." + material.mime.substringAfter('/') else ".pdf"
        saveLauncher.launch("$safeTitle$extension")
      }
    ) {
      Text("Save", fontSize = 20.sp)
    }
  }

  // Clearing saveError is the only thing that closes this dialog, whether by OK or by dismissal.
  if (saveError.isNotBlank()) {
    AlertDialog(
      onDismissRequest = { saveError = "" },
      confirmButton = { TextButton(onClick = { saveError = "" }) { Text("OK") } },
      title = { Text("Save failed") },
      text = { Text(saveError) }
    )
  }

  // Dismissal only cancels the job. showSaveDialog changes here only through onDialogChange, so
  // hiding the dialog is up to saveFileCoroutine.
  if (showSaveDialog) {
    AlertDialog(
      onDismissRequest = {
        saveJob?.cancel()
      },
      confirmButton = {},
      dismissButton = {
        TextButton(onClick = { saveJob?.cancel() }) { Text("Cancel") }
      },
      title = { Text(if (countdownSeconds > 0) "A little more room to learn." else "Saving your material…") },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
          // While countdownSeconds is positive, the promotional text and the remaining seconds are
          // shown. At zero, a spinner takes their place.
          if (countdownSeconds > 0) {
            BrandWordmark()
            Text("SyllaPlus includes more downloads, more AI time and library study alongside Boss AI.")
            Text("Your download continues in $countdownSeconds seconds.")
            Text("Subscribe today and get seven extra days before your first renewal.", fontSize = 12.sp)
          } else {
            CircularProgressIndicator()
          }
        }
      }
    )
  }

  if (showReviews) {
    AlertDialog(
      onDismissRequest = { showReviews = false },
      confirmButton = {
        TextButton(onClick = { showReviews = false }) { Text("Close") }
      },
      title = { Text("Material reviews") },
      text = {
        Column(
          verticalArrangement = Arrangement.spacedBy(12.dp),
          modifier = Modifier
            .heightIn(max = 520.dp)
            .verticalScroll(rememberScrollState())
        ) {
          // The bar sits above any earlier reviewsData, which stays visible during a reload.
          if (reviewsLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
          }

          // An average of 4.25 with a count of 8 gives "4.3 / 5 · 8 reviews", with the decimal
          // separator set by the default locale.
          reviewsData?.let { data ->
            Text("%.1f / 5 · %d reviews".format(data.optDouble("average"), data.optInt("count")))
          }

          // Tapping star n sets rating to n, and every star up to rating is drawn filled.
          Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            (1..5).forEach { star ->
              IconButton(onClick = { rating = star }, enabled = !saving) {
                Icon(
                  imageVector = if (star <= rating) Icons.Outlined.Star else Icons.Outlined.StarOutline,
                  contentDescription = "Rate $star stars",
                  tint = MaterialTheme.colorScheme.primary
                )
              }
            }
          }

          // Each edit keeps only the first 1500 characters.
          OutlinedTextField(
            value = reviewText,
            onValueChange = { reviewText = it.take(1500) },
            label = { Text("Your review") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving,
            maxLines = 5,
            minLines = 2
          )

          // Stays disabled while rating is 0, which is the case when no own review was found and
          // no star has been tapped.
          Button(
            enabled = rating in 1..5 && !saving,
            onClick = {
              saving = true
              reviewError = ""
              scope.launch {
                // saving was set true before launch, and it can only return to false through
                // onSavingChange.
                submitReview(
                  material = material,
                  rating = rating,
                  reviewText = reviewText,
                  onSaved = { reviewRevision++ },
                  onSavingChange = { saving = it },
                  onError = { reviewError = it }
                )
              }
            }
          ) {
            Text(if (saving) "Saving…" else "Save my review")
          }

          if (reviewError.isNotBlank()) {
            Text(reviewError, color = MaterialTheme.colorScheme.error)
          }

          // Each entry gets a divider, then the author and rating, then its text only when that
          // text is non-blank.
          reviewsData?.optJSONArray("reviews")?.let { reviews ->
            for (index in 0 until reviews.length()) {
              val item = reviews.getJSONObject(index)
              HorizontalDivider()
              Text("${item.optString("author")} · ${item.optInt("rating")} / 5", fontSize = 13.sp)
              item.optString("review").takeIf { it.isNotBlank() }?.let {
                Text(it, fontSize = 14.sp)
              }
            }
          }
        }
      }
    )
  }
}
