/*
 * Checks the totals Metrics builds from hand-set cross infos and one-row masks, with values worked
 * so each figure can be traced.
 */
package com.brireto.postproc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MetricsTest {
    private fun cross(area: Double, lean: Double, quality: Int?, freshness: Int?) = Aggregator.CrossInfo().apply {
        this.area = area; leanRate = lean; this.quality = quality; this.freshness = freshness
    }

    /**
     * A one-pixel-high mask whose width is the number of bits.
     */
    private fun row(vararg bits: Int) = GrayMask(ByteArray(bits.size) { bits[it].toByte() }, 1, bits.size)

    @Test
    fun businessMetricsWeighLeanByAreaAndTakeMinimums() {
        // The lean rate is weighted by area: (100 × 0.2 + 300 × 0.6) / 400 = 0.5; the minimums
        // skip nulls, giving 70 and 9.
        val bm = Metrics.businessMetrics(mapOf(0 to cross(100.0, 0.2, 80, 9), 3 to cross(300.0, 0.6, 70, null)))
        assertEquals(0.5, bm.leanRate, 1e-9)
        assertEquals(70, bm.minQuality)
        assertEquals(9, bm.minFreshness)
        assertEquals(400.0, bm.totalCrossArea, 0.0)
        assertEquals(2, bm.numCross)
        // With no crosses, the lean rate is 0 and there is no minimum quality.
        val none = Metrics.businessMetrics(emptyMap())
        assertEquals(0.0, none.leanRate, 0.0)
        assertNull(none.minQuality)
    }

    @Test
    fun wholeImageRateCountsLeanInsideMeatOnly() {
        val lean = row(1, 1, 0, 0, 1, 1)
        // The two mask lists together cover pixels 0 to 4, five pixels; the lean pixels among them
        // are 0, 1 and 4, so 3 / 5 = 0.6, while pixel 5 is lean outside the meat.
        val wm = Metrics.wholeImageMetrics(lean, listOf(row(1, 1, 1, 0, 0, 0)), listOf(row(0, 0, 1, 1, 1, 0)),
            mapOf(0 to cross(3.0, 0.3, 90, 8), 1 to cross(1.0, 0.0, null, null)))
        assertEquals(5L, wm.meatAreaPx)
        assertEquals(3L, wm.leanAreaPx)
        assertEquals(0.6, wm.wholeImageLeanRate!!, 1e-9)
        // The cross without a quality still counts in the denominator.
        assertEquals(67.5, wm.weightedQuality!!, 1e-9)
        // With no meat masks, the rate is null rather than 0.
        assertNull(Metrics.wholeImageMetrics(lean, emptyList(), emptyList(), emptyMap()).wholeImageLeanRate)
    }
}
