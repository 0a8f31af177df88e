package org.fenveto.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.core.content.FileProvider
import com.dradalin.api.Clerk
import com.dradalin.api.user.User
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.toObjects(): List<JSONObject> = List(length()) { getJSONObject(it) }

fun <R> JSONArray.mapObjects(transform: (JSONObject) -> R): List<R> = toObjects().map(transform)

/** The objects of the array [name]; none when it is missing. */
fun JSONObject.objects(name: String): List<JSONObject> = optJSONArray(name)?.toObjects().orEmpty()

@JvmName("objectsOf")
fun objects(json: JSONObject, name: String): List<JSONObject> = json.objects(name)

/** URL-encodes a value for a query string. */
fun String.asQuery(): String = URLEncoder.encode(this, "UTF-8")

@JvmName("asQueryOf")
fun asQuery(value: String): String = value.asQuery()

/** Reads the whole stream, refusing one longer than [limit] bytes. */
fun InputStream.readBytesWithLimit(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        output.write(buffer, 0, read)
        if (output.size() > limit) throw IllegalStateException("Choose a file smaller than ${limit / (1024 * 1024)} MB.")
    }
    return output.toByteArray()
}

/** A message to show the user. */
fun Throwable.safeMessage(): String = message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Please try again."

/** A new file in cacheDir/chat-media and its content Uri (the FileProvider of xml/update_paths). */
fun mediaFile(context: Context, suffix: String): Pair<File, Uri> {
    val file = File(File(context.cacheDir, "chat-media").apply { mkdirs() }, UUID.randomUUID().toString() + suffix)
    return file to FileProvider.getUriForFile(context, context.packageName + ".updates", file)
}

/** The picked photo scaled to at most 1600 px on its longer side, as JPEG. */
suspend fun compactPhoto(context: Context, uri: Uri): SolutionPhoto = withContext(Dispatchers.IO) {
    val decoded = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw IllegalStateException("This photo could not be opened.")
    val scale = minOf(1f, 1600f / maxOf(decoded.width, decoded.height))
    val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true) else decoded
    val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 82, it) }.toByteArray()
    SolutionPhoto(Base64.encodeToString(jpeg, Base64.NO_WRAP), bitmap)
}

/** The signed-in user, following sign-in and sign-out. */
@Composable
fun currentUser(): User? = Clerk.userFlow.collectAsState().value
