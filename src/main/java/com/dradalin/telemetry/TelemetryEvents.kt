package com.dradalin.telemetry

/** Something the SDK's views report about their use: [event] names it, [payload] says more. */
data class TelemetryEvent(val event: String, val payload: Map<String, String> = emptyMap())

/** The events the SDK's views record. */
object TelemetryEvents {
    /** The view [viewName] came on screen. */
    fun viewDidAppear(viewName: String) = TelemetryEvent("VIEW_DID_APPEAR", mapOf("view" to viewName))
}

/**
 * Keeps the events the views record, newest last, for an app to read or send on ([events]).
 * Nothing is sent anywhere by the SDK itself.
 */
class TelemetryCollector {
    private val recorded = mutableListOf<TelemetryEvent>()
    val events: List<TelemetryEvent>
        get() = synchronized(recorded) { recorded.toList() }

    fun record(event: TelemetryEvent) {
        synchronized(recorded) { recorded += event }
    }

    companion object {
        /** The collector of the views under a [com.dradalin.ui.core.composition.TelemetryProvider]. */
        val shared = TelemetryCollector()
    }
}
