package com.dradalin.api.storage

import android.content.Context
import com.dradalin.api.Clerk

/** The keys the SDK keeps values under. */
internal enum class StorageKey {
    CACHED_CLERK_STATE,
    DEVICE_TOKEN,
}

/** The SDK's small key-value store: the app's private preferences file of the SDK. */
internal object StorageHelper {
    private val preferences
        get() = Clerk.context.getSharedPreferences("clerk_preferences", Context.MODE_PRIVATE)

    fun saveValue(key: StorageKey, value: String) {
        preferences.edit().putString(key.name, value).apply()
    }

    fun loadValue(key: StorageKey): String? = preferences.getString(key.name, null)

    fun deleteValue(key: StorageKey) {
        preferences.edit().remove(key.name).apply()
    }
}
