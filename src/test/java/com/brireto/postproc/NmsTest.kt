/*
 * Checks the box passes in Nms and its mask pass, with boxes and masks sized so the overlaps give
 * exact ratios.
 */
package com.brireto.postproc

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class NmsTest {
    @Before fun load() = OpencvLoader.load()

    /**
     * 20 rows by 40 columns, set on columns x0..x1 inclusive over rows 0 to 9.
     */
    private fun mask(x0: Int, x1: Int) = GrayMask(ByteArray(20 * 40) { if (it % 40 in x0..x1 && it / 40 < 10) 1 else 0 }, 20, 40)

    @Test
    fun nmsSuppressesOverlapsAndKeepsScoreOrder() {
        val boxes = floatArrayOf(0f, 0f, 10f, 10f, 1f, 0f, 11f, 10f, 20f, 20f, 30f, 30f)
        // Boxes 0 and 1 overlap by 90 / 110 ≈ 0.82, so the 0.7 box falls to the 0.8 one; box 2
        // overlaps neither; survivors come highest score first.
        assertArrayEquals(intArrayOf(2, 0), Nms.nms(boxes, 3, floatArrayOf(0.8f, 0.7f, 0.9f), 0.5f))
        // The same overlap across classes 0 and 1 keeps both boxes.
        assertArrayEquals(intArrayOf(0, 1), Nms.classAwareNms(boxes, 2, floatArrayOf(0.8f, 0.7f), floatArrayOf(0f, 1f), 0.5))
    }

    @Test
    fun maskNmsMergesOnlyWithinMergeClasses() {
        // Box IoU 0.6 passes the rectangle pass; the masks share three quarters of the smaller.
        val boxes = floatArrayOf(0f, 0f, 20f, 10f, 5f, 0f, 25f, 10f)
        val masks = listOf(mask(0, 19), mask(5, 24))
        val scores = floatArrayOf(0.6f, 0.9f)

        // 0.6 is under the 0.65 box threshold, and the masks share 150 of 200 pixels, so the 0.9
        // mask absorbs the other: columns 0 to 24 over 10 rows is 250 pixels, with box 0, 0, 24,
        // 9.
        val merged = Nms.maskNms(boxes, 2, scores, masks, floatArrayOf(0f, 0f), 0.65, 0.2, 0.5, setOf(0, 1))
        assertArrayEquals(intArrayOf(1), merged.keep)
        assertEquals(250, merged.mergedMasks.getValue(1).countNonZero())
        assertArrayEquals(floatArrayOf(0f, 0f, 24f, 9f), merged.mergedBoxes.getValue(1), 0f)

        // Class 2 is not a merge class, so the weaker instance is dropped without merging.
        val suppressed = Nms.maskNms(boxes, 2, scores, masks, floatArrayOf(2f, 2f), 0.65, 0.2, 0.5, setOf(0, 1))
        assertArrayEquals(intArrayOf(1), suppressed.keep)
        assertEquals(emptyMap<Int, GrayMask>(), suppressed.mergedMasks)
    }
}
