/*
 * Accepts every metric call and discards it, so getEvents always returns an empty list and
 * exportJson an empty JSON array.
 */
package com.brilario.benchmark

/**
 * No-op implementation for production builds.
 */
class MetricsTrackerImpl {
    fun beginFlow(name: String) {}
    fun endFlow(name: String) {}
    fun beginSpan(name: String) {}
    fun endSpan(name: String) {}
    fun mark(name: String) {}
    fun recordNetwork(url: String, method: String, durationMs: Long, statusCode: Int) {}
    fun getEvents(): List<com.brilario.benchmark.MetricEvent> = emptyList()
    fun clear() {}
    fun exportJson(): String = "[]"
}
