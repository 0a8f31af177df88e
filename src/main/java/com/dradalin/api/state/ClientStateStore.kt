package com.dradalin.api.state

import com.dradalin.api.network.model.client.Client
import com.dradalin.api.session.Session

/** Returns the session whose id matches [Client.lastActiveSessionId], if any. */
internal fun Client.currentSession(): Session? = sessions.firstOrNull { it.id == lastActiveSessionId }

/**
 * Resolves the active session id: the current one if it is still present, otherwise the id of
 * [previousSession] if it is still present, otherwise the only session when no id was set at all.
 */
internal fun Client.withResolvedActiveSession(previousSession: Session?): Client {
  val resolvedId =
    lastActiveSessionId?.takeIf { id -> sessions.any { it.id == id } }
      ?: previousSession?.id?.takeIf { id -> sessions.any { it.id == id } }
      ?: if (lastActiveSessionId == null) sessions.singleOrNull()?.id else null
  // Example: id "a" is gone and previous "b" is present, so the copy gets "b". Otherwise the same
  // instance comes back.
  if (resolvedId != lastActiveSessionId && resolvedId != null) {
    return copy(lastActiveSessionId = resolvedId)
  }
  return this
}
