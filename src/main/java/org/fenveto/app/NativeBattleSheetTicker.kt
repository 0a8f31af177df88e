package org.fenveto.app

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

// Updates the elapsed whole seconds since `started` once per second, never below zero.
internal suspend fun tickBattleSeconds(
    started: Long,
    seconds: MutableIntState,
) {
    // Never returns; the loop stops only when the caller's coroutine is cancelled, at the delay.
    while (true) {
        seconds.intValue = ((System.currentTimeMillis() - started) / 1_000).coerceAtLeast(0).toInt()
        delay(1_000)
    }
}
