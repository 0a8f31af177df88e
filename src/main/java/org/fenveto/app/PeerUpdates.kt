package org.fenveto.app

import kotlinx.coroutines.flow.MutableStateFlow

/** Global revision counter that ticks each time [changed] is called. */
object PeerUpdates {
    /**
     * Starts at 0; every increment yields a new value, so collectors see each change.
     */
    val revision = MutableStateFlow(0)
    fun changed() { revision.value++ }
}
