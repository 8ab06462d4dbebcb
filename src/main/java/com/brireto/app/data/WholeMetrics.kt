/*
 * Carries whole-image meat and lean pixel areas, optional rates, and numCross.
 */
package com.brireto.app.data

data class WholeMetrics(
    val meatAreaPx: Long,
    val leanAreaPx: Long,
    val wholeImageLeanRate: Double?,
    val weightedQuality: Double?,
    val numCross: Int
)
