package com.dradalin.api.network

import com.dradalin.api.Clerk
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.signin.SignIn
import com.dradalin.api.signin.SignIn.Companion.map
import com.dradalin.api.storage.DeviceTokenCache
import com.dradalin.api.storage.StorageHelper
import com.dradalin.api.storage.StorageKey
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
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

    internal val origin: String?
        get() = System.getProperty("dradalin.frontend.api")

    /** The SDK's JSON settings, for what it keeps (the cached client state). */
    val json = Json { ignoreUnknownKeys = true }

    /** Sign-ins by a token another party issued. */
    object signIn {
        /**
         * Signs in with a Google ID token; when no account has its address, [transferable] lets the
         * service open one for it.
         */
        suspend fun authenticateWithGoogle(idToken: String, transferable: Boolean = true): ClerkResult<SignIn, ClerkErrorResponse> =
            request("POST", "/sign_ins", JSONObject().put("strategy", "google_one_tap").put("token", idToken).put("transfer", transferable)).map()
    }

    suspend fun request(method: String, path: String, body: JSONObject? = null): ClerkResult<JSONObject, ClerkErrorResponse> {
        val base = origin ?: return ClerkResult.Failure(ClerkErrorResponse("Sign-in is not configured."))
        return withContext(Dispatchers.IO) {
            val stored = Clerk.applicationContext != null
            val deviceToken = DeviceTokenCache.getOrLoad({ if (stored) StorageHelper.loadValue(StorageKey.DEVICE_TOKEN) else null }, canCache = { stored })
            val request = Request.Builder().url("$base/v1/client$path")
                .apply { deviceToken?.let { header("Authorization", it) } }
                .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()) ?: if (method == "POST") ByteArray(0).toRequestBody() else null)
                .build()
            try {
                http.newCall(request).execute().use { response ->
                    // The service names this device's client in each answer; it is kept for the next requests.
                    response.header("Authorization")?.takeIf { it != deviceToken }?.let { token ->
                        DeviceTokenCache.write(token) { stored.also { if (it) StorageHelper.saveValue(StorageKey.DEVICE_TOKEN, token) } }
                    }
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
