/*
 * Bundles one analysis run's image paths, size, instances, optional metrics and timings, and
 * derives counts and a freshness label.
 */
package com.brireto.app.data

data class AnalysisResult(
    val id: String,
    val timestamp: Long,
    val sourcePath: String?,
    val overlayPath: String,
    val debugOverlayPath: String?,
    val width: Int,
    val height: Int,
    val instances: List<InstanceResult>,
    val business: BusinessMetrics?,
    val whole: WholeMetrics?,
    val timingMs: Map<String, Double>,
) {
    val numCross: Int get() = business?.numCross ?: 0
    val meatCount: Int get() = instances.count { it.cls == 0 }

    /**
     * A score of 8 or more gives 新鲜, 3 to 7 gives 次新鲜, lower gives 变质, and null gives N/A.
     */
    fun freshnessText(v: Int?): String = when {
        v == null -> "N/A"
        v >= 8 -> "新鲜"
        v >= 3 -> "次新鲜"
        else -> "变质"
    }
}
