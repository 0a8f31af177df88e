package com.dradalin.api.network

import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The SDK's client of the sign-in service's frontend API. Its address is the setting
 * `dradalin.frontend.api` (a system property), which runs and tests point at the local stand-in.
 */
internal object ClerkApi {
    private val http = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    private val origin: String?
        get() = System.getProperty("dradalin.frontend.api")

    suspend fun request(method: String, path: String, body: JSONObject? = null): ClerkResult<JSONObject, ClerkErrorResponse> {
        val base = origin ?: return ClerkResult.Failure(ClerkErrorResponse("Sign-in is not configured."))
        return withContext(Dispatchers.IO) {
            val request = Request.Builder().url("$base/v1/client$path")
                .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()) ?: if (method == "POST") ByteArray(0).toRequestBody() else null)
                .build()
            try {
                http.newCall(request).execute().use { response ->
                    val json = runCatching { JSONObject(response.body.string()) }.getOrElse { JSONObject() }
                    if (response.isSuccessful) ClerkResult.Success(json)
                    else ClerkResult.Failure(ClerkErrorResponse(json.optString("error", "Sign-in failed. Try again.")))
                }
            } catch (e: IOException) {
                ClerkResult.Failure(ClerkErrorResponse("Could not reach the sign-in service."), e)
            }
        }
    }
}
