package com.dradalin.ui.core.appbar

/**
 * The action of the top bar's back button, or null for no button: none without [hasBackButton];
 * with [usesHostBackAction] the host's action (none when the host gives none); else [onBackPressed].
 */
internal fun resolveBackAction(
  hasBackButton: Boolean,
  usesHostBackAction: Boolean,
  onBackPressed: () -> Unit,
  hostBackAction: (() -> Unit)?,
): (() -> Unit)? =
  when {
    !hasBackButton -> null
    usesHostBackAction -> hostBackAction
    else -> onBackPressed
  }
