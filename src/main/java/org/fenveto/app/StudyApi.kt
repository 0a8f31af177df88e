/*
 * Wraps a study web service in a singleton OkHttp client. It uploads chat attachments and PDFs as
 * multipart forms, downloads attachments and materials to cache files or content URIs, and sends
 * JSON requests. Authenticated methods get a Clerk session JWT first, then switch to
 * Dispatchers.IO for blocking stream reads and the call itself. Every request goes through fetch,
 * so callers see connection problems and server errors alike as IllegalStateException with a
 * user-facing message. JSON replies are parsed before the status is checked, so a server "error"
 * field can become that message.
 */
package org.fenveto.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.dradalin.api.Clerk
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.session.fetchToken
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object StudyApi {
    /**
     * A getter, so the system property is read again on every request and changing it at runtime
     * redirects later calls.
     */
    private val SITE_ORIGIN get() = System.getProperty("fenveto.origin") ?: "https://studyhub.example"

    /**
     * Shared by all calls. The 75-second read timeout allows for slow responses after a connection
     * is made within 20 seconds.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(75, TimeUnit.SECONDS)
        .build()

    /**
     * Yields the JWT only for ClerkResult.Success. A missing session and a failed token fetch both
     * end in the same sign-in exception.
     */
    private suspend fun token(): String =
        Clerk.session?.fetchToken()?.let { if (it is ClerkResult.Success) it.value.jwt else null }
            ?: throw IllegalStateException("Sign in to use chat attachments.")

    suspend fun media(
        context: Context,
        uri: Uri,
        purpose: String = "study",
        target: String? = null,
        duration: Int = 0
    ): JSONObject {
        // Fetched before switching dispatchers, so a signed-out user fails before the file is
        // opened or read.
        val jwt = token()
        return withContext(Dispatchers.IO) {
            // Kept when the query returns null or no row, so the multipart part always has a file
            // name.
            var name = "study-attachment"
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
            )?.use { if (it.moveToFirst()) name = it.getString(0) }
            val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(8 * 1024)
                    // Stops once past the limit so oversized files are rejected below
                    while (output.size() <= 3 * 1024 * 1024) {
                        val read = input.read(buffer); if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                }.toByteArray()
            } ?: throw IllegalStateException("This file could not be opened.")
            // The read loop stops once past 3,145,728 bytes. A 5 MB file therefore ends a little
            // over the limit and is rejected here, while a file of exactly 3,145,728 bytes reads
            // to end of stream and is accepted. Zero-byte files are rejected too.
            if (bytes.isEmpty() || bytes.size > 3 * 1024 * 1024) throw IllegalStateException("Choose a chat file smaller than 3 MB.")
            // The target part is sent only when a target is given. The file's media type comes
            // from the content resolver, with a generic binary fallback.
            val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("purpose", purpose)
                .addFormDataPart("duration", duration.toString())
                .apply { target?.let { addFormDataPart("target", it) } }
                .addFormDataPart(
                    "file",
                    name,
                    bytes.toRequestBody((context.contentResolver.getType(uri) ?: "application/octet-stream").toMediaType())
                ).build()
            val request = Request.Builder()
                .url("$SITE_ORIGIN/api/study-media")
                .header("Authorization", "Bearer $jwt")
                .post(requestBody).build()
            // Parsing comes first, so a non-JSON reply gives the "unavailable" message even with a
            // success status.
            fetch(request).use { response ->
                val parsed = runCatching { JSONObject(response.body.string()) }
                if (parsed.isFailure) throw IllegalStateException("Attachment service unavailable. Please retry.")
                val body = parsed.getOrThrow()
                if (!response.isSuccessful) throw IllegalStateException(body.optString("error", "Attachment could not be uploaded."))
                body
            }
        }
    }

    suspend fun downloadMedia(context: Context, id: String): File {
        // Exactly 36 hex digits or hyphens, so the id holds no path separators when it is used as
        // the cache file name below.
        require(id.matches(Regex("[0-9a-fA-F-]{36}"))) { "Invalid attachment." }
        require(id.matches(Regex("[a-fA-F0-9-]{36}"))) { "Invalid attachment." }
        val jwt = token()
        return withContext(Dispatchers.IO) {
            fetch(Request.Builder().url("$SITE_ORIGIN/api/study-media?id=$id")
                .header("Authorization", "Bearer $jwt").build()).use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("You cannot open this attachment. Check that you belong to this conversation.")
                    // A repeat download of the same id overwrites the earlier cached file.
                    val directory = File(context.cacheDir, "chat-media").apply { mkdirs() }
                    File(directory, id).also { file ->
                        response.body.byteStream().use { input -> file.outputStream().use { output -> input.copyTo(output) } }
                    }
                }
        }
    }

    /**
     * Only IOException is translated. The returned Response must be closed by the caller, and each
     * caller does so with use.
     */
    private fun fetch(request: Request) = try {
        http.newCall(request).execute()
    } catch (_: IOException) {
        throw IllegalStateException("Could not connect. Check your internet connection and try again.")
    }

    fun hasSession(): Boolean = Clerk.session != null

    fun requireUserId(): String = Clerk.session?.user?.id ?: throw IllegalStateException("Sign in to use chat.")

    // Plain library reads go out without a session token; anything else is authenticated
    suspend fun call(resource: String = "library", body: JSONObject? = null): JSONObject =
        endpoint("/api/mobile?resource=$resource", body, authenticated = body != null || !resource.startsWith("library"))

    suspend fun endpoint(
        path: String,
        body: JSONObject? = null,
        authenticated: Boolean = true
    ): JSONObject {
        require(path.startsWith("/api/")) { "Invalid service address." }
        // Unlike token(), a missing session or failed token fetch does not throw here; the request
        // simply goes out without an Authorization header.
        val jwt = if (authenticated) {
            Clerk.session?.fetchToken()?.let { if (it is ClerkResult.Success) it.value.jwt else null }
        } else null

        return withContext(Dispatchers.IO) {
            val request = Request.Builder().url("$SITE_ORIGIN$path").apply {
                if (jwt != null) header("Authorization", "Bearer $jwt")
                // Without a body no method is set, so the builder sends a GET.
                body?.let { post(it.toString().toRequestBody("application/json".toMediaType())) }
            }.build()
            fetch(request).use { response ->
                val parsed = runCatching { JSONObject(response.body.string()) }
                if (parsed.isFailure) throw IllegalStateException("The study service is unavailable. Please try again shortly.")
                val payload = parsed.getOrThrow()
                if (!response.isSuccessful) throw IllegalStateException(payload.optString("error", "Unable to connect. Try again."))
                payload
            }
        }
    }

    /**
     * Sends no Authorization header. The result is the byte count returned by copyTo.
     */
    suspend fun pdf(accessUrl: String, target: File): Long = withContext(Dispatchers.IO) {
        require(accessUrl.startsWith("/api/materials?")) { "Invalid document access link." }
        fetch(Request.Builder().url("$SITE_ORIGIN$accessUrl").build()).use { response ->
            if (!response.isSuccessful) throw IllegalStateException("This document is unavailable. Please retry.")
            // Parameters are dropped, so "application/pdf; charset=binary" becomes
            // "application/pdf". A missing content type becomes the string "null" and is rejected.
            val type = response.body.contentType().toString().substringBefore(';')
            if (type !in listOf("application/pdf", "image/jpeg", "image/png", "image/webp")) {
                throw IllegalStateException("This document format is not supported.")
            }
            response.body.byteStream().use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
        }
    }

    /**
     * Returns the number of bytes copied. The whole response is streamed straight to the chosen
     * URI without buffering.
     */
    suspend fun saveDocument(accessUrl: String, context: Context, uri: Uri): Long = withContext(Dispatchers.IO) {
        require(accessUrl.startsWith("/api/materials?")) { "Invalid download address." }
        fetch(Request.Builder().url("$SITE_ORIGIN$accessUrl").build()).use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Your download could not complete. Please try again.")
            context.contentResolver.openOutputStream(uri)?.use { output ->
                response.body.byteStream().use { input -> input.copyTo(output) }
            } ?: throw IllegalStateException("Choose another location to save this file.")
        }
    }

    /**
     * The 20 MB limit is checked after each chunk is written, so an oversized file throws once it
     * passes 20,971,520 bytes rather than being read in full. A file of exactly that size, or an
     * empty one, is accepted.
     */
    suspend fun upload(context: Context, uri: Uri, fields: Map<String, String>): JSONObject = upload(fields) {
        context.contentResolver.openInputStream(uri)?.use { stream ->
            ByteArrayOutputStream().also { output ->
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    if (output.size() > 20 * 1024 * 1024) {
                        throw IllegalStateException("Choose a PDF smaller than 20 MB.")
                    }
                }
            }.toByteArray()
        } ?: throw IllegalStateException("Could not open the selected PDF.")
    }

    /** Shares a PDF with [fields]; [read] gives its bytes, on the IO dispatcher once the session is checked. */
    suspend fun upload(fields: Map<String, String>, read: () -> ByteArray): JSONObject {
        // Same token rule as token(), but with a sharing-specific message.
        val jwt = Clerk.session?.fetchToken()?.let { if (it is ClerkResult.Success) it.value.jwt else null }
            ?: throw IllegalStateException("Sign in to share materials.")

        return withContext(Dispatchers.IO) {
            // Any exception thrown by read, such as the size error above, propagates unchanged.
            val bytes = read()

            // Caller fields go in before the file part. The file name and PDF media type are fixed
            // whatever the source.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                fields.forEach { (key, value) -> addFormDataPart(key, value) }
                addFormDataPart(
                    "file",
                    "study-material.pdf",
                    bytes.toRequestBody("application/pdf".toMediaType())
                )
            }.build()

            fetch(
                Request.Builder()
                    .url("$SITE_ORIGIN/api/upload")
                    .header("Authorization", "Bearer $jwt")
                    .post(body)
                    .build()
            ).use { response ->
                val parsed = runCatching { JSONObject(response.body.string()) }
                // As in media, a non-JSON body gives this message before the status is looked at.
                if (parsed.isFailure) throw IllegalStateException("Upload unavailable. Try again later.")
                val payload = parsed.getOrThrow()
                if (!response.isSuccessful) throw IllegalStateException(payload.optString("error", "Upload failed. Please retry."))
                payload
            }
        }
    }
}
