/*
 * Checks how per-cross lean figures are built and refined: precomputeCrossInfos counts lean inside
 * each cross, LeanRefiner shrinks, grows and fills the lean mask using a brightness array, and
 * refineAllCrosses with recomputeCrossLeanRates writes the refined mask back and updates the
 * rates. The masks are small synthetic squares whose pixel counts give the expected numbers.
 */
package com.brireto.postproc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class AggregatorTest {
    /**
     * The masks and refiners need OpenCV's native library loaded before each test.
     */
    @Before fun load() = OpencvLoader.load()

    /**
     * Row-major: index i is x = i % size and y = i / size; set pixels are 1, the rest 0.
     */
    private fun mask(size: Int, set: (x: Int, y: Int) -> Boolean) =
        GrayMask(ByteArray(size * size) { if (set(it % size, it / size)) 1 else 0 }, size, size)

    /**
     * Half-open on both axes, so square(0, 10) covers 10 × 10 = 100 pixels.
     */
    private fun square(lo: Int, hi: Int) = { x: Int, y: Int -> x in lo until hi && y in lo until hi }

    @Test
    fun leanRateIsTheLeanShareOfEachCross() {
        val cross = mask(20, square(0, 10))
        // 30 lean pixels inside the cross, 10 outside it.
        val lean = mask(20) { x, y -> y < 3 && x < 10 || y == 15 && x < 10 }
        // Only instance 1 is a cross, so the full mask at index 0 is not counted; the quality and
        // freshness lists are indexed by instance, giving 80 and null.
        val (masks, infos) = Aggregator.precomputeCrossInfos(listOf(1), listOf(mask(20) { _, _ -> true }, cross), lean,
            listOf(null, 80), listOf(null, null))
        val info = infos.getValue(1)
        // 30 / 100: the ten lean pixels outside the cross do not count.
        assertEquals(0.3, info.leanRate, 1e-9)
        assertEquals(100.0, info.area, 0.0)
        assertEquals(80, info.quality)
        assertNull(info.freshness)
        assertEquals(100, masks.getValue(1).countNonZero())
    }

    @Test
    fun shrinkDropsBrightLeanEdgesAndExpandTakesDarkNeighbours() {
        val cross = mask(40) { _, _ -> true }
        // Shrink: a 20 x 20 lean block whose outer two-pixel ring is as bright as fat.
        val block = mask(40, square(10, 30))
        // The value is 50 only on the inner 16 × 16 square (12 to 27) and 200 elsewhere, including
        // the block's two-pixel rim.
        val bright = ByteArray(40 * 40) { i -> if (block.data[i].toInt() == 0 || i % 40 !in 12 until 28 || i / 40 !in 12 until 28) 200.toByte() else 50 }
        val shrunk = LeanRefiner.refineLeanMaskByBrightness(bright, block, cross, 1, 4, 4)
        // Dropping the bright rim leaves 16 × 16 = 256 of the block's 400 pixels.
        assertEquals(16 * 16, shrunk.mask.countNonZero())
        assertEquals(400 - 256, shrunk.totalRemoved)

        // Expand: a 10 x 10 lean block inside a dark two-pixel ring, inside bright fat.
        val small = mask(40, square(15, 25))
        // The value is 55 on the 14 × 14 square from 13 to 26 and 200 around it.
        val ring = ByteArray(40 * 40) { i -> if (i % 40 in 13 until 27 && i / 40 in 13 until 27) 55 else 200.toByte() }
        val grown = LeanRefiner.expandLeanMaskByBChannel(ring, small, cross, 1, -40, 2, 2)
        // Growth takes the dark ring around the 10 × 10 block and stops at the bright fat: 196
        // pixels, of which 96 are added.
        assertEquals(14 * 14, grown.mask.countNonZero())
        assertEquals(14 * 14 - 100, grown.totalAdded)
    }

    @Test
    fun holesUpToTheCapAreFilled() {
        // A 26 × 26 square with a 2 × 2 hole (4 pixels) at 5..6 and a 5 × 5 hole (25 pixels) at
        // 15..19.
        val holed = mask(30) { x, y -> x in 2 until 28 && y in 2 until 28 && !(x in 5..6 && y in 5..6) && !(x in 15..19 && y in 15..19) }
        // With a cap of 10, only the 4-pixel hole is filled and the 25-pixel one stays.
        val filled = LeanRefiner.fillInternalHoles(holed, 10, 0f, 0)
        assertEquals(4, filled.totalFilled)
        assertEquals(1, filled.numHoles)
        assertEquals(holed.countNonZero() + 4, filled.mask.countNonZero())
        // With a cap of 0, the same mask reports two holes.
        assertEquals(2, LeanRefiner.fillInternalHoles(holed, 0, 0f, 0).numHoles)
    }

    @Test
    fun refinedLeanIsWrittenBackAndTheRateRecomputed() {
        val cross = mask(40) { _, _ -> true }
        val lean = mask(40, square(10, 30))
        // The same dark core and bright rim as the shrink case, but over a cross covering the
        // whole 40 × 40.
        val b = ByteArray(40 * 40) { i -> if (i % 40 in 12 until 28 && i / 40 in 12 until 28) 50 else 200.toByte() }
        val (masks, infos) = Aggregator.precomputeCrossInfos(listOf(0), listOf(cross), lean, null, null)
        // An expand threshold of 0 and no hole filling, so the expected change is the shrink's 144
        // pixels.
        val config = PostprocConfig(leanExpandThreshold = 0, leanFillHoles = false)
        val stats = Aggregator.refineAllCrosses(b, lean, listOf(cross), config)
        // Reads lean after refinement, which refineAllCrosses changed in place.
        Aggregator.recomputeCrossLeanRates(lean, infos, masks)
        assertEquals(144, stats.totalRemoved)
        // The initial rate keeps the pre-refinement 400 / 1600; after 144 pixels go, the current
        // rate is 256 / 1600.
        assertEquals(0.25, infos.getValue(0).initialLeanRate, 1e-9)
        assertEquals(256 / 1600.0, infos.getValue(0).leanRate, 1e-9)
    }
}
