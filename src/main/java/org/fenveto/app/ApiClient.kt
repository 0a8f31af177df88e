package org.fenveto.app

import com.dradalin.api.Clerk
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.session.fetchToken
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app backend at [BuildConfig.API_BASE_URL] (notifications, /student/…); the setting
 * `fenveto.origin` (a system property) replaces that address for runs and tests. Requests carry
 * the session's token when there is one.
 */
object ApiClient {
    private val http = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    private val baseUrl get() = System.getProperty("fenveto.origin") ?: BuildConfig.API_BASE_URL

    /** The answer's text, whatever its status. */
    internal suspend fun send(path: String, method: String, body: JSONObject? = null): Pair<Int, String> {
        val jwt = Clerk.session?.fetchToken()?.let { if (it is ClerkResult.Success) it.value.jwt else null }
        return withContext(Dispatchers.IO) {
            val request = Request.Builder().url("$baseUrl$path").apply {
                if (jwt != null) header("Authorization", "Bearer $jwt")
                if (method != "GET") method(method, (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
            }.build()
            try {
                http.newCall(request).execute().use { it.code to it.body.string() }
            } catch (_: IOException) {
                throw IllegalStateException("Could not connect. Check your internet connection and try again.")
            }
        }
    }

    private suspend fun checked(path: String, method: String, body: JSONObject? = null): String {
        val (code, text) = send(path, method, body)
        if (code !in 200..299) throw IllegalStateException(runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty().ifBlank { "Unable to connect. Try again." })
        return text
    }

    suspend fun getList(path: String): JSONArray? = checked(path, "GET").takeIf { it.isNotBlank() && it != "null" }?.let(::JSONArray)

    suspend fun putJson(path: String, body: JSONObject? = null) {
        checked(path, "PUT", body)
    }
}

/** A JSON request to the app backend; a refusal comes back as its JSON too (with `detail`). */
suspend fun jsonRequest(path: String, method: String = "GET"): JSONObject = JSONObject(ApiClient.send(path, method).second)
