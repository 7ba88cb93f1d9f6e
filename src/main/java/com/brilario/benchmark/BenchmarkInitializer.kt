package com.brilario.benchmark

import android.app.Application
import timber.log.Timber

/**
 * Sets up metrics at start. Production builds use the no-op [MetricsTrackerImpl], so there is
 * nothing to attach and no events to collect.
 */
object BenchmarkInitializer {
    fun initialize(application: Application) {
        Timber.d("Metrics tracker: no-op implementation for ${application.packageName}")
    }
}
