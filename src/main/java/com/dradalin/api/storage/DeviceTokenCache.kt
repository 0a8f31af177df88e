package com.dradalin.api.storage

/**
 * Process-wide read-through cache for the device token.
 *
 * Writers run their commit under the cache lock and publish the new value only when the commit
 * succeeded. [invalidate] drops the cached entry.
 */
internal object DeviceTokenCache {
  private val lock = Any()

  @Volatile private var entry: Entry? = null

  /**
   * Bumped on every mutation so a load that raced a mutation never repopulates from its stale read.
   */
  @Volatile private var generation = 0L

  /**
   * Returns the cached token, or loads it and caches the result when [canCache] allowed it and no
   * mutation happened during the load.
   *
   * [load] runs outside the lock; only publishing the loaded value takes it.
   */
  fun getOrLoad(load: () -> String?, canCache: () -> Boolean): String? {
    entry?.let {
      return it.value
    }
    // Read the generation before canCache and load, so any write or invalidate during the load
    // stops this stale value from being published.
    val generationAtStart = generation
    val canPublish = canCache()
    val loaded = load()
    synchronized(lock) {
      if (canPublish && generationAtStart == generation) {
        entry = Entry(loaded)
      }
    }
    return loaded
  }

  /**
   * Runs [commit] under the cache lock, bumps the generation, and publishes [value] only if
   * [commit] succeeded.
   */
  fun write(value: String?, commit: () -> Boolean): Boolean =
    synchronized(lock) {
      val committed = commit()
      generation += 1
      // A failed commit empties the cache, so the next read reloads instead of returning the old
      // value.
      entry = if (committed) Entry(value) else null
      committed
    }

  /** Writes only when [condition] still holds at commit time. */
  fun writeIf(condition: () -> Boolean, value: String?, commit: () -> Boolean): Boolean =
    synchronized(lock) {
      // The condition is checked under the lock. write takes the same lock again, which works
      // because JVM monitors are reentrant.
      condition() && write(value, commit)
    }

  /** Unconditionally drops the cache. */
  fun invalidate() {
    synchronized(lock) {
      generation += 1
      entry = null
    }
  }

  /**
   * The wrapper lets a cached null token be told apart from nothing cached, so a null is not
   * reloaded every time.
   */
  private class Entry(val value: String?)
}
