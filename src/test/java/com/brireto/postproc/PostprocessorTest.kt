package com.brireto.postproc

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class PostprocessorTest {
    @Before fun load() = OpencvLoader.load()

    @Test
    fun maskNmsResultsStayWithTheirOwnInstances() {
        // Four whole pieces; the second runs off the image and, once clipped, equals the first, so
        // only the class-aware pass drops it and the later survivors move up one place.
        val preds = listOf(
            floatArrayOf(50f, 50f, 100f, 100f, 0.9f), floatArrayOf(20f, 50f, 160f, 100f, 0.8f),
            floatArrayOf(250f, 250f, 100f, 100f, 0.7f), floatArrayOf(450f, 450f, 100f, 100f, 0.6f),
        )
        val n = preds.size
        val data = FloatArray(8 * n)
        preds.forEachIndexed { i, p ->
            for (d in 0 until 4) data[d * n + i] = p[d]
            // Only class row 4 gets the score, so all four are class 0; row 7 is the single mask
            // coefficient.
            data[4 * n + i] = p[4]
            data[7 * n + i] = 1f
        }
        // An all-ones prototype makes each mask fill its box.
        val proto = FTensor(FloatArray(160 * 160) { 1f }, intArrayOf(1, 160, 160))
        val r = Postprocessor().runRawOutputs(FTensor(data, intArrayOf(8, n)), proto, null, null, ByteArray(640 * 640), 640, 640)
        assertEquals(3, r.boxes.size)
        // Each box is its own mask's bounding box, a pixel or two wider for the upsampling.
        r.boxes.zip(listOf(0f, 200f, 400f)).forEach { (box, x) -> assertEquals(x, box[0], 3f) }
        // Each box's left edge must equal its own mask's, so the masks cannot have shifted against
        // the boxes when the second was dropped.
        r.boxes.zip(r.masks).forEach { (box, mask) -> assertEquals(box[0].toInt(), mask.bbox()!![0]) }
    }
}
