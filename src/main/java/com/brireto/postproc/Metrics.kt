package com.brireto.postproc

/**
 * 横切（cross）级别与整图级别的业务指标汇总。
 *
 * quality/freshness 为整数，null 代表该 cross 没有对应指标。
 */
object Metrics {

    class BusinessMetrics {
        /** 按各 cross 面积加权的 lean rate。 */
        var leanRate: Double = 0.0
        /** 各 cross 的 quality 最小值；没有任何 quality 时为 null */
        var minQuality: Int? = null
        /** 各 cross 的 freshness 最小值；没有任何 freshness 时为 null */
        var minFreshness: Int? = null
        /** 各 cross 面积之和 */
        var totalCrossArea: Double = 0.0
        /**
         * The number of cross entries, including any with zero area.
         */
        var numCross: Int = 0
    }

    /**
     * 把 [crossInfos] 合并为 [BusinessMetrics]：lean rate 按各 cross 面积线性加权合出全局。
     *
     * [totalImageArea] 当前不参与计算。
     */
    fun businessMetrics(crossInfos: Map<Int, Aggregator.CrossInfo>, totalImageArea: Long = 1L): BusinessMetrics {
        val bm = BusinessMetrics()
        if (crossInfos.isEmpty()) return bm

        var totalArea = 0.0
        var weightedLean = 0.0
        val qualities = mutableListOf<Int>()
        val freshness = mutableListOf<Int>()

        for ((_, ci) in crossInfos) {
            val area = ci.area
            totalArea += area
            // Weighting by area means a cross with zero area adds nothing to the rate.
            weightedLean += ci.leanRate * area
            ci.quality?.let { qualities.add(it) }
            ci.freshness?.let { freshness.add(it) }
        }

        bm.totalCrossArea = totalArea
        // When the total area is 0 the rate is 0.0, avoiding a division by zero.
        bm.leanRate = if (totalArea > 0) weightedLean / totalArea else 0.0
        bm.minQuality = qualities.minOrNull()
        bm.minFreshness = freshness.minOrNull()
        bm.numCross = crossInfos.size
        return bm
    }

    /**
     * freshness 分档文案：
     *   - null → 'N/A'
     *   - ≥ 8  → 'fresh'
     *   - 3-7  → 'sub-fresh'
     *   - < 3  → 'rotten'
     */
    fun freshnessToText(value: Int?): String = when {
        value == null -> "N/A"
        value >= 8 -> "fresh"
        value >= 3 -> "sub-fresh"
        else -> "rotten"
    }

    /**
     * 整图指标：像素级的 lean / meat 面积、整图瘦肉率，以及按面积加权的 quality。
     */
    class WholeMetrics {
        var leanAreaPx: Long = 0L
        var meatAreaPx: Long = 0L
        var wholeImageLeanRate: Double? = null
        var weightedQuality: Double? = null
        var numCross: Int = 0
    }

    /**
     * meat 区域 = 任一 wholeMask 或 crossMask 覆盖的像素；lean 区域 = meat 内 predLeanMask 非 0 的像素；
     * `wholeImageLeanRate = lean_area / meat_area`，meat 为空时为 null。
     * weightedQuality 的分母为全部 cross 的面积之和；没有任何有效 quality 时为 null。
     */
    fun wholeImageMetrics(
        predLeanMask: GrayMask,
        wholeMasks: List<GrayMask>,
        crossMasks: List<GrayMask>,
        crossInfos: Map<Int, Aggregator.CrossInfo>,
    ): WholeMetrics {
        val wm = WholeMetrics()
        val n = predLeanMask.h * predLeanMask.w
        var lean = 0L
        var meat = 0L
        for (i in 0 until n) {
            val v = predLeanMask.data[i].toInt() != 0
            // The mask lists are indexed by the same flat index, so each must be at least as large
            // as predLeanMask.
            val inWhole = wholeMasks.any { it.data[i].toInt() != 0 }
            val inCross = crossMasks.any { it.data[i].toInt() != 0 }
            val inMeat = inWhole || inCross
            if (inMeat) meat++
            if (v && inMeat) lean++
        }
        wm.leanAreaPx = lean
        wm.meatAreaPx = meat
        wm.wholeImageLeanRate = if (meat > 0) {
            lean.toDouble() / meat.toDouble()
        } else null

        // weightedQuality = Σ quality_i * area_i / Σ area_i
        var denom = 0.0
        for ((_, ci) in crossInfos) {
            // Crosses with no quality still add to the denominator, which pulls weightedQuality
            // down toward 0.
            denom += ci.area
        }
        var qSum = 0.0
        var hasQuality = false
        for ((_, ci) in crossInfos) {
            val q = ci.quality
            // Only crosses with positive area and a quality set hasQuality, so zero-area crosses
            // cannot produce a value on their own.
            if (q != null && ci.area > 0) { qSum += q * ci.area; hasQuality = true }
        }
        wm.weightedQuality = if (hasQuality && denom > 0) qSum / denom else null
        wm.numCross = crossInfos.size
        return wm
    }
}
