/*
 * Checks how Decode reads raw model output: score filtering and class-aware NMS in
 * parseRawOutputs, and undoing the letterbox for boxes and for the semantic lean mask. The tensors
 * are built by hand so each expected box and pixel can be worked out.
 */
package com.brireto.postproc

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class DecodeTest {
    @Before fun load() = OpencvLoader.load()

    /** output0 of nc = 3 classes and nm = 1 coefficient; each row is cx, cy, w, h, cls, score. */
    private fun output0(vararg preds: FloatArray): FTensor {
        // Channel-major layout [8, n]: value d of prediction i sits at d * n + i.
        val n = preds.size
        val data = FloatArray(8 * n)
        preds.forEachIndexed { i, p ->
            for (d in 0 until 4) data[d * n + i] = p[d]
            // Only the predicted class's row, 4 + cls, gets the score; the other class rows stay
            // 0.
            data[(4 + p[4].toInt()) * n + i] = p[5]
            // The single mask coefficient is set to 1 for every prediction.
            data[7 * n + i] = 1f
        }
        return FTensor(data, intArrayOf(8, n))
    }

    @Test
    fun theScoreMustExceedTheThreshold() {
        // 0.25 equals the threshold and is dropped, while 0.26 passes.
        val out = output0(floatArrayOf(50f, 50f, 20f, 20f, 0f, 0.25f), floatArrayOf(150f, 50f, 20f, 20f, 1f, 0.26f))
        val d = Decode.parseRawOutputs(out, 0.25, 0.65)
        assertEquals(1, d.count)
        // Centre 150, 50 with size 20 becomes the corners 140, 40 and 160, 60.
        assertArrayEquals(floatArrayOf(140f, 40f, 160f, 60f), d.boxes, 1e-4f)
        assertEquals(1f, d.cls[0])
    }

    @Test
    fun classOffsetsKeepNmsWithinAClass() {
        val box = floatArrayOf(50f, 50f, 20f, 20f)
        // Identical boxes of one class: NMS keeps only the 0.9.
        val sameClass = Decode.parseRawOutputs(output0(box + floatArrayOf(0f, 0.9f), box + floatArrayOf(0f, 0.8f)), 0.25, 0.65)
        assertEquals(listOf(0.9f), sameClass.conf.toList())
        // The same boxes in different classes both survive, in score order.
        val twoClasses = Decode.parseRawOutputs(output0(box + floatArrayOf(0f, 0.9f), box + floatArrayOf(1f, 0.8f)), 0.25, 0.65)
        assertEquals(listOf(0f, 1f), twoClasses.cls.toList())
    }

    @Test
    fun scaleBoxesAndTheContentRectUndoTheLetterbox() {
        // 640 x 480 letterboxed into 640 x 640: scale 1, 80 rows of padding on top.
        assertArrayEquals(intArrayOf(80, 0, 480, 640), Decode.letterboxContentRect(480, 640, 640, 640))
        // The result reads top, left, height, width: a 160 canvas scales the picture by 0.25 to
        // 120 × 160, leaving 20 rows of padding on top.
        assertArrayEquals(intArrayOf(20, 0, 120, 160), Decode.letterboxContentRect(480, 640, 160, 160))
        val boxes = floatArrayOf(100f, 180f, 200f, 280f, -10f, 60f, 700f, 600f)
        // With count 2, y loses the 80-row pad, so 180 - 80 = 100; the second box is clipped to
        // 0..640 across and 0..480 down.
        assertArrayEquals(floatArrayOf(100f, 100f, 200f, 200f, 0f, 0f, 640f, 480f),
            Decode.scaleBoxes(640, 640, boxes, 2, 480, 640), 1e-4f)
        // 1280 x 960 halves into the same canvas.
        assertArrayEquals(floatArrayOf(200f, 200f, 400f, 400f), Decode.scaleBoxes(640, 640, boxes, 1, 960, 1280).copyOf(4), 1e-4f)
        // Channel 1 is 1 on canvas rows below 70, and channel 0 is all 0.
        val semantic = FTensor(FloatArray(2 * 160 * 160) { if (it >= 160 * 160 && (it % (160 * 160)) / 160 < 70) 1f else 0f },
            intArrayOf(2, 160, 160))
        // Rows 20..69 of the canvas are the top half of the content: rows 0..239 of the image.
        val lean = Decode.semanticLeanMask(semantic, 480, 640)
        // Indexed as x, y: row 200 lies in the lean band and row 280 below it.
        assertEquals(1.toByte(), lean[320, 200])
        assertEquals(0.toByte(), lean[320, 280])
    }
}
