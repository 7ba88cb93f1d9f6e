/*
 * Routes metric calls from across the app to one MetricsTrackerImpl and keeps a separate listener
 * list that notifyListeners fans each event out to.
 */
package com.brilario.benchmark

/**
 * Metrics tracker facade; delegates to [MetricsTrackerImpl].
 */
object MetricsTracker {

    interface Listener {
        fun onEvent(event: MetricEvent)
    }

    private val impl = MetricsTrackerImpl()

    private val listeners = mutableListOf<Listener>()

    fun addListener(l: Listener) {
        synchronized(listeners) { listeners.add(l) }
    }

    fun removeListener(l: Listener) {
        synchronized(listeners) { listeners.remove(l) }
    }

    internal fun notifyListeners(event: MetricEvent) {
        // Copying under the lock and calling outside it lets a listener add or remove listeners
        // during onEvent without a ConcurrentModificationException, and keeps slow listeners from
        // holding the lock.
        synchronized(listeners) { listeners.toList() }.forEach { it.onEvent(event) }
    }

    fun beginFlow(name: String) = impl.beginFlow(name)
    fun endFlow(name: String) = impl.endFlow(name)
    fun beginSpan(name: String) = impl.beginSpan(name)
    fun endSpan(name: String) = impl.endSpan(name)
    fun mark(name: String) = impl.mark(name)
    fun recordNetwork(url: String, method: String, durationMs: Long, statusCode: Int) =
        impl.recordNetwork(url, method, durationMs, statusCode)

    fun getEvents(): List<MetricEvent> = impl.getEvents()
    fun clear() = impl.clear()
    fun exportJson(): String = impl.exportJson()
}
