/*
 * Checks per-instance quality and freshness taken as means of a 4 × 4 two-channel map inside masks
 * of the 8 × 8 image.
 */
package com.brireto.postproc

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class QualityExtractorTest {
    @Before fun load() = OpencvLoader.load()

    @Test
    fun crossesGetMeanQualityAndFreshnessWithinTheirMask() {
        // Quality 0.8 on the left half, 0.2 on the right; freshness 0.46 everywhere.
        val qf = FTensor(FloatArray(2 * 16) { i -> if (i < 16) (if (i % 4 < 2) 0.8f else 0.2f) else 0.46f }, intArrayOf(2, 4, 4))
        // Columns 0 to 2 of 8, which fall within the 0.8 half once scaled to the map.
        val left = GrayMask(ByteArray(64) { if (it % 8 < 3) 1 else 0 }, 8, 8)
        val empty = GrayMask.zeros(8, 8)
        // Only the first instance, class 1 with pixels set, gets figures: quality 0.8 reads as 80
        // and freshness 0.46 as 5; the class-0 instance and the empty mask get null.
        val (quality, freshness) = QualityExtractor.extractCrossQualityFreshness(
            qf, listOf(left, left, empty), floatArrayOf(1f, 0f, 1f), 8, 8)
        assertEquals(listOf(80, null, null), quality)
        assertEquals(listOf(5, null, null), freshness)
    }
}
