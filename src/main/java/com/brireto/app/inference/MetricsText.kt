/*
 * Turns a nullable score into a freshness label using thresholds.
 */
package com.brireto.app.inference

/**
 * Pure display helpers.
 */
object MetricsText {
    fun freshnessGrade(v: Int?): String = when {
        v == null -> "N/A"
        // Checks run top-down, so 9 gives fresh, 5 gives sub-fresh and 2 gives rotten.
        v >= 8 -> "fresh"
        v >= 3 -> "sub-fresh"
        else -> "rotten"
    }
}
