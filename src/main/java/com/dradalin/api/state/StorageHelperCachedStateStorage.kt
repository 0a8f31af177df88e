package com.dradalin.api.state

import com.dradalin.api.configuration.CachedClerkState
import com.dradalin.api.network.ClerkApi
import com.dradalin.api.storage.StorageHelper
import com.dradalin.api.storage.StorageKey

/** Production implementation that persists JSON cached state through [StorageHelper]. */
internal object StorageHelperCachedStateStorage : CachedStateStorage {
  override fun save(state: CachedClerkState) {
    // Encoded with the shared ClerkApi.json settings rather than a separate configuration.
    val serialized =
      ClerkApi.json.encodeToString(CachedClerkState.serializer(), state)
    // One key holds the whole state, so each save overwrites the previous one.
    StorageHelper.saveValue(key = StorageKey.CACHED_CLERK_STATE, value = serialized)
  }

  /** The saved state, when there is one (readable) for [configuration]'s environment. */
  fun load(configuration: CachedStateConfiguration): CachedClerkState? =
    StorageHelper.loadValue(StorageKey.CACHED_CLERK_STATE)
      ?.let { runCatching { ClerkApi.json.decodeFromString(CachedClerkState.serializer(), it) }.getOrNull() }
      ?.takeIf { it.configuration == configuration }

  override fun clear() {
    StorageHelper.deleteValue(key = StorageKey.CACHED_CLERK_STATE)
  }
}
