package com.brireto.postproc

import java.util.Locale
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

object OverlayRenderer {

    // classNames: Whole=0, Cross=1, Lean=2 (index = class id)
    val CLASS_DISPLAY_NAMES = listOf("Whole", "Cross", "Lean")

    // BGR colors: class 0 Whole=green, 1 Cross=orange, 2 Lean=blue
    val CLASS_COLORS = listOf(
        Scalar(0.0, 255.0, 0.0),        // class 0: green (BGR)
        Scalar(0.0, 165.0, 255.0),      // class 1: orange (BGR)
        Scalar(255.0, 0.0, 0.0)         // class 2: blue (BGR)
    )

    // Freshness numeric to text bucket
    fun freshnessToText(v: Int?): String = when {
        v == null -> "N/A"
        // Thresholds are inclusive: 8 and above is fresh, 3 to 7 sub-fresh, below 3 rotten.
        v >= 8    -> "fresh"
        v >= 3    -> "sub-fresh"
        else      -> "rotten"
    }

    /**
     * Blend a binary mask onto an RGB(BGR) image with the given color and alpha.
     * Operates row by row on byte buffers.
     */
    fun blendMaskInPlace(image: Mat, mask: GrayMask, color: Scalar, alpha: Double = 0.4) {
        val h = image.rows()
        val w = image.cols()
        // Mask data is indexed as y*w+x, so its dimensions must match the image exactly or
        // indexing would misalign.
        require(mask.h == h && mask.w == w) {
            "mask ${mask.h}x${mask.w} != image ${h}x${w}"
        }

        // image is CV_8UC3 (BGR)
        val rowBytes = ByteArray(w * 3)
        for (y in 0 until h) {
            // One row is copied out, edited and written back, so each row costs two buffer
            // transfers instead of per-pixel get/put calls.
            image.get(y, 0, rowBytes)
            val mRowOffset = y * w
            for (x in 0 until w) {
                if (mask.data[mRowOffset + x].toInt() != 0) {
                    val idx = x * 3
                    // B channel
                    rowBytes[idx]     = blend(rowBytes[idx].toInt() and 0xFF, color.`val`[0], alpha)
                    // G channel
                    rowBytes[idx + 1] = blend(rowBytes[idx + 1].toInt() and 0xFF, color.`val`[1], alpha)
                    // R channel
                    rowBytes[idx + 2] = blend(rowBytes[idx + 2].toInt() and 0xFF, color.`val`[2], alpha)
                }
            }
            image.put(y, 0, rowBytes)
        }
    }

    private fun blend(src: Int, colorV: Double, alpha: Double): Byte {
        // Linear mix per channel; with alpha 0.4, src 100 and color 255 gives 0.6*100+0.4*255 =
        // 162.
        val v = ((1.0 - alpha) * src + alpha * colorV).toInt()
        return v.coerceIn(0, 255).toByte()
    }

    fun drawLabel(image: Mat, text: String, x: Int, y: Int, scale: Double = 0.5) {
        // Outlined-style text
        val pt = Point(x.toDouble(), y.toDouble())
        // Thick black pass first, then thin white on top, giving an outline that reads on any
        // background.
        Imgproc.putText(image, text, pt, Imgproc.FONT_HERSHEY_SIMPLEX, scale,
            Scalar(0.0, 0.0, 0.0), 3, Imgproc.LINE_AA)
        Imgproc.putText(image, text, pt, Imgproc.FONT_HERSHEY_SIMPLEX, scale,
            Scalar(255.0, 255.0, 255.0), 1, Imgproc.LINE_AA)
    }

    fun renderResult(
        image: Mat,
        masks: List<GrayMask>,
        boxes: FloatArray,        // [x1,y1,x2,y2]*N
        classes: List<Int>,
        scores: FloatArray,
        businessLeanRate: Double?,  // 0.0-1.0 or null
        minQuality: Int?,           // or null
        minFreshness: Int?,         // or null
        leanMask: GrayMask? = null  // blended in red when present
    ) {
        val h = image.rows()
        val w = image.cols()

        // 2a) Blend lean mask with red
        if (leanMask != null) {
            // Lean mask is blended first so instance masks and boxes are drawn over it.
            blendMaskInPlace(image, leanMask, Scalar(0.0, 0.0, 255.0), alpha = 0.3)
        }

        // 2b) Render each instance
        for (i in masks.indices) {
            // Out-of-range class ids are clamped to the last or first color, so id 7 renders with
            // class 2's color and name.
            val cid = classes[i].coerceIn(0, CLASS_COLORS.size - 1)
            val color = CLASS_COLORS[cid]

            // Blend mask
            blendMaskInPlace(image, masks[i], color, alpha = 0.4)

            // Draw bbox
            val base = i * 4
            // Coordinates are clamped into the image so rectangle corners never fall outside; an
            // inverted or zero-area box still draws as given.
            val x1 = boxes[base].toInt().coerceIn(0, w - 1)
            val y1 = boxes[base + 1].toInt().coerceIn(0, h - 1)
            val x2 = boxes[base + 2].toInt().coerceIn(0, w - 1)
            val y2 = boxes[base + 3].toInt().coerceIn(0, h - 1)
            Imgproc.rectangle(image, Point(x1.toDouble(), y1.toDouble()),
                Point(x2.toDouble(), y2.toDouble()), color, 2)

            // Label background + text
            val typeName = if (cid in 0..CLASS_DISPLAY_NAMES.lastIndex)
                CLASS_DISPLAY_NAMES[cid] else "C$cid"
            val labelText = "#${i + 1} $typeName ${String.format(Locale.US, "%.2f", scores[i])}"

            val textSize = Imgproc.getTextSize(labelText, Imgproc.FONT_HERSHEY_SIMPLEX, 0.5, 2, null)
            val labelH = textSize.height + 10
            // Label band sits above the box top, but is pushed to row 0 when the box starts near
            // the top edge; then it overlaps the box interior.
            val labelY = (y1 - labelH).coerceAtLeast(0.0)

            // Filled rect behind text
            Imgproc.rectangle(image,
                Point(x1.toDouble(), labelY),
                Point(x1.toDouble() + textSize.width + 10, y1.toDouble()),
                color, -1)

            // Baseline is kept at row 12 or lower so the text isn't cut off when y1 is near the
            // top.
            Imgproc.putText(image, labelText, Point((x1 + 5).toDouble(), (y1 - 5).coerceAtLeast(12).toDouble()),
                Imgproc.FONT_HERSHEY_SIMPLEX, 0.5,
                Scalar(255.0, 255.0, 255.0), 2)
        }

        // 2c) Global summary label at bottom-left
        if (businessLeanRate != null) {
            val qStr = minQuality?.toString() ?: "N/A"
            val fvStr = freshnessToText(minFreshness)
            // Rate is a 0.0-1.0 fraction; 0.456 prints as "45.6".
            val rateStr = String.format(Locale.US, "%.1f", businessLeanRate * 100)
            val summaryText = "Lean Rate:${rateStr}%  Quality:$qStr  $fvStr"
            drawLabel(image, summaryText, 10, h - 6)
        }
    }
}
