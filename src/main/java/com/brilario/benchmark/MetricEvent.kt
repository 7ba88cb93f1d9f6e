package com.brilario.benchmark

/**
 * One recorded metric: a flow, span, mark or network call, by name, at a time in milliseconds.
 */
data class MetricEvent(
    val name: String,
    val timestampMs: Long
)
