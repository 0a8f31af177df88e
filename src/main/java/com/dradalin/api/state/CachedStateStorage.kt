package com.dradalin.api.state

import com.dradalin.api.configuration.CachedClerkState

/**
 * Persists cached client and environment state through the Clerk storage layer.
 *
 * The shipped implementation delegates to [StorageHelper].
 */
interface CachedStateStorage {
  /**
   * The shipped implementation writes one key, so each save replaces the previous state.
   */
  fun save(state: CachedClerkState)

  fun clear()
}
