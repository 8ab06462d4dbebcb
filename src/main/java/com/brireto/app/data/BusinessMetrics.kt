/*
 * Business figures for one analysis, where only the cross count and cross area are non-null.
 */
package com.brireto.app.data

data class BusinessMetrics(
    val leanRate: Double?,
    val minQuality: Int?,
    val minFreshness: Int?,
    val numCross: Int,
    val totalCrossArea: Double,
)
