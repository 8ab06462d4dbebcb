/*
 * Runs a four-output ONNX segmentation model on one image and turns its outputs into detections,
 * rendered overlays, optional dumps and a result map. Disk files and Bitmaps are first converted
 * to a BGR Mat, and runFromMat then carries every call through the same steps: letterbox with
 * prepare, one session run, stripBatch on each output, Postprocessor.runRawOutputs, and finally
 * buildResultMap. One OrtSession is built in init, after OpenCV is loaded, and every run reuses
 * it. Each run computes the whole-to-cross instance mapping once and passes it to both renderers
 * and to the result map, so labels and reported metrics agree.
 */
package com.brireto.app.inference

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.google.gson.Gson
import com.brireto.postproc.FTensor
import com.brireto.postproc.GrayMask
import com.brireto.postproc.OpencvLoader
import com.brireto.postproc.OverlayRenderer
import com.brireto.postproc.PostprocConfig
import com.brireto.postproc.Postprocessor
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Locale
import kotlin.math.round
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

/**
 * 全流水线推理引擎：
 *
 *   图像 → prepare(BGR) → 模型推理 → stripBatch ×4 → Postprocessor.runRawOutputs → DetectionResult
 *
 * normalOverlayPath：整肉框 + 标签 + 业务摘要文字；
 * debugOverlayPath：跨角掩模与 pred_lean_mask 半透明叠加 + 全部检测框 + 跨角文字。
 * runFromFile / runBenchmarkImage 为从磁盘读图的包装。
 */
class InferenceEngine(context: Context) {

    /**
     * INPUT_SIZE is the side of the square model input. PAD_VALUE is the grey level used to fill
     * the letterbox margins.
     */
    companion object {
        const val INPUT_SIZE = 640
        private const val PAD_VALUE = 114.0
        private const val MODEL_ASSET = "models/pork_a5.onnx"
    }

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession

    /**
     * OpenCV is loaded before any Mat is created. The model is read fully from assets into memory,
     * and the single session built here serves every later call.
     */
    init {
        OpencvLoader.load()
        val modelBytes = context.assets.open(MODEL_ASSET).use { it.readBytes() }
        val opts = OrtSession.SessionOptions().apply {
            // 关闭 intra-op 线程的自旋等待
            addConfigEntry("session.intra_op.allow_spinning", "0")
        }
        session = env.createSession(modelBytes, opts)
    }

    /** 磁盘图像 + 叠加路径。 */
    fun runFromFile(
        imagePath: String,
        configJson: String?,
        overlayPath: String,
    ): Map<String, Any?> {
        // imread returns an empty Mat when it cannot decode the file, and require turns that into
        // an IllegalArgumentException. The finally block frees the native image even if inference
        // throws.
        val bgr = Imgcodecs.imread(imagePath, Imgcodecs.IMREAD_COLOR)
        require(!bgr.empty()) { "图像解码失败: $imagePath" }
        try {
            return runFromMat(bgr, configJson, overlayPath)
        } finally {
            bgr.release()
        }
    }

    /** 内存图像（Bitmap）。 */
    fun runFromBitmap(
        bitmap: Bitmap,
        configJson: String?,
        overlayPath: String?,
        normalOverlayPath: String? = null,
        debugOverlayPath: String? = null,
        dumpDir: File? = null,
        dumpRaw: Boolean = false,
    ): Map<String, Any?> {
        // This method owns the converted Mat and releases it in finally; the caller's Bitmap is
        // only read.
        val bgr = bitmapToBgrMat(bitmap)
        try {
            return runFromMat(
                bgr, configJson, overlayPath, normalOverlayPath, debugOverlayPath,
                dumpDir, dumpRaw,
            )
        } finally {
            bgr.release()
        }
    }

    /**
     * The caller owns bgr, and this method does not release it. If overlayPath and
     * normalOverlayPath are both null, all work still runs, and then buildResultMap throws at the
     * end. runNs covers tensor creation, inference, post-processing and the raw dump. postNs
     * covers rendering, mask PNGs and building the map.
     */
    fun runFromMat(
        bgr: Mat,
        configJson: String?,
        overlayPath: String?,
        normalOverlayPath: String? = null,
        debugOverlayPath: String? = null,
        dumpDir: File? = null,
        dumpRaw: Boolean = false,
    ): Map<String, Any?> {
        val tPrep0 = System.nanoTime()
        // ---- prepare：生成模型输入 + 原图 B 通道 ----
        val prep = prepare(bgr)
        val tPrep = System.nanoTime()

        // ---- ONNX Runtime 推理 ----
        val inputTensor = OnnxTensor.createTensor(
            env, FloatBuffer.wrap(prep.input), longArrayOf(1, 3, INPUT_SIZE.toLong(), INPUT_SIZE.toLong()),
        )
        // A null config falls back to the default PostprocConfig.
        val cfg = configJson?.let { PostprocConfig.fromJson(it) } ?: PostprocConfig()
        val postproc = Postprocessor(cfg)
        // This is assigned inside the session lambda, which is why rawDims below reads it with !!.
        // It is non-null exactly when dumpRaw is true.
        var rawCombined: Map<String, FTensor>? = null
        // The output tensors are closed when the inner use block exits. stripBatch copies each one
        // into a Kotlin FloatArray first, so the FTensors stay valid after that.
        val result = inputTensor.use { tin ->
            session.run(mapOf(session.inputNames.iterator().next() to tin)).use { out ->
                // 四路输出逐一剥掉 batch 维
                val rOut0 = stripBatch(out[0] as OnnxTensor)
                val rProto = stripBatch(out[1] as OnnxTensor)
                val rSem = stripBatch(out[2] as OnnxTensor)
                val rQf = stripBatch(out[3] as OnnxTensor)
                if (dumpRaw) {
                    rawCombined = hashMapOf("output0" to rOut0, "proto" to rProto, "sem_logits" to rSem, "qf_pred" to rQf)
                }
                // The post-processor gets the original image's B channel, its height and width,
                // and the 640×640 network input size.
                postproc.runRawOutputs(
                    rOut0, rProto, rSem, rQf,
                    prep.bChannel, bgr.rows(), bgr.cols(),
                    INPUT_SIZE, INPUT_SIZE,
                )
            }
        }

        // ---- raw 落盘（可选；float32 LE 行优先）----
        if (dumpRaw && dumpDir != null && rawCombined != null) {
            // Each raw output is written to dumpDir as <name>.bin, for example proto.bin.
            for ((name, t) in rawCombined) {
                writeRawBins(t, File(dumpDir, "$name.bin"))
            }
        }

        // dumpRaw 时记录 raw 维度
        val rawDims: Map<String, List<Int>>? = if (dumpRaw) {
            rawCombined!!.mapValues { it.value.dims.toList() }
        } else null
        val tRunDone = System.nanoTime()

        // The map's keys are class-0 instance indices and its values are class-1 instance indices,
        // both indexing r.classes.
        val wholeCrossId = wholeMaxOverlapCross(result) // whole instance index -> cross instance index
        // Both renderers clone prep.bgr. They run before the legacy branch below, which draws on
        // prep.bgr itself, the caller's Mat.
        if (normalOverlayPath != null) {
            renderNormalOverlay(prep.bgr, result, normalOverlayPath, wholeCrossId)
        }
        if (debugOverlayPath != null) {
            renderDebugOverlay(prep.bgr, result, debugOverlayPath, wholeCrossId)
        }

        // ---- 旧 overlayPath：OverlayRenderer 直接画在 prep.bgr 上并写盘 ----
        if (overlayPath != null) {
            // Boxes are flattened into one array, four floats each: two boxes give 8 floats laid
            // out x0,y0,x1,y1,x0,….
            val boxesFlat = FloatArray(result.boxes.size * 4)
            for (i in result.boxes.indices) System.arraycopy(result.boxes[i], 0, boxesFlat, i * 4, 4)
            val confs = result.scores.toFloatArray()
            val biz = result.business
            OverlayRenderer.renderResult(
                prep.bgr, result.masks, boxesFlat, result.classes, confs,
                biz?.leanRate, biz?.minQuality, biz?.minFreshness, result.predLeanMask,
            )
            Imgcodecs.imwrite(overlayPath, prep.bgr)
        }

        // dumpDir：每实例掩模 + 瘦肉预测掩模落盘
        if (dumpDir != null) {
            // Masks are written as 0/255 PNGs through writeGrayPng.
            result.predLeanMask?.let { writeGrayPng(it, File(dumpDir, "pred_lean_mask.png")) }
            for (i in result.masks.indices) {
                writeGrayPng(result.masks[i], File(dumpDir, "instance_mask_$i.png"))
            }
            // 跨角逐实例掩模
            for ((ci, m) in result.crossMasks) {
                writeGrayPng(m, File(dumpDir, "cross_mask_$ci.png"))
            }
        }

        val tEnd = System.nanoTime()
        val resultMap = buildResultMap(
            result, overlayPath, normalOverlayPath, debugOverlayPath, wholeCrossId,
            bgr.cols(), bgr.rows(),
            prepNs = tPrep - tPrep0,
            runNs = tRunDone - tPrep,
            postNs = tEnd - tRunDone,
        )
        // The map from buildResultMap is read-only, so it is copied into a HashMap before rawDims
        // is added.
        return if (rawDims == null) resultMap
            else HashMap<String, Any?>(resultMap).apply { put("rawDims", rawDims) }
    }

    // ----------------- 两套全图渲染 -----------------

    /** 正常预览：仅 class0 框与标签 + 底部业务摘要文字。 */
    private fun renderNormalOverlay(
        src: Mat,
        r: Postprocessor.DetectionResult,
        path: String,
        wholeCross: Map<Int, Int>,
    ) {
        // The clone keeps the shared base image unchanged for the other renderings; the finally
        // block frees it even when writing fails.
        val img = src.clone()
        try {
            drawUiBoxes(img, r, wholeOnly = true, wholeCross = wholeCross)
            saveOverlay(path, drawTextLayer(img, r, debug = false, wholeCross = wholeCross))
        } finally {
            img.release()
        }
    }

    /** 调试：class1 掩模按调色板半透明叠加 + pred_lean_mask 红色叠加 + 全部检测框 + 跨角文字。 */
    private fun renderDebugOverlay(
        src: Mat,
        r: Postprocessor.DetectionResult,
        path: String,
        wholeCross: Map<Int, Int>,
    ) {
        val img = src.clone()
        try {
            // Only class-1 instances advance this counter, so cross masks cycle the palette on
            // their own: the sixth cross gets the first colour again.
            var crossOrdinal = 0
            for (i in r.classes.indices) {
                if (r.classes[i] != 1) continue
                val col = paletteScalar(crossOrdinal++)
                OverlayRenderer.blendMaskInPlace(img, r.masks[i], col, 0.40)
            }
            // 预测瘦肉红 ≈ [0,0,255] BGR
            r.predLeanMask?.let {
                // The red lean mask is blended after the cross masks, at a higher alpha, so it
                // shows on top of them.
                OverlayRenderer.blendMaskInPlace(img, it, Scalar(0.0, 0.0, 255.0), 0.60)
            }
            // Every class gets a box here, and there is no best-whole highlight because wholeOnly
            // is false.
            drawUiBoxes(img, r, wholeOnly = false)
            saveOverlay(path, drawTextLayer(img, r, debug = true, wholeCross = wholeCross))
        } finally {
            img.release()
        }
    }

    /** UI 侧调色板（BGR）。 */
    private val uiPalette: Array<IntArray> = arrayOf(
        intArrayOf(0, 255, 0),
        intArrayOf(255, 0, 0),
        intArrayOf(0, 255, 255),
        intArrayOf(255, 0, 255),
        intArrayOf(255, 255, 0),
    )

    /**
     * The index wraps modulo the five palette entries, so i = 7 picks entry 2.
     */
    private fun paletteScalar(i: Int): Scalar {
        val c = uiPalette[i % uiPalette.size]
        return Scalar(c[0].toDouble(), c[1].toDouble(), c[2].toDouble())
    }

    /**
     * Each box's colour comes from its rank within its class, so the first instance of every class
     * is green. In whole-only mode the method also tracks which whole box has the highest matched
     * cross quality. Ties keep the earliest, and because bestWholeQ starts at -1, a quality of 0
     * still counts.
     */
    private fun drawUiBoxes(
        img: Mat,
        r: Postprocessor.DetectionResult,
        wholeOnly: Boolean,
        wholeCross: Map<Int, Int> = emptyMap(),
    ) {
        val h = img.rows()
        val w = img.cols()
        val classOrdinal = withinClassOrdinals(r)
        var bestWholeIdx = -1
        var bestWholeQ = -1
        for (i in r.classes.indices) {
            if (wholeOnly && r.classes[i] != 0) continue
            val b = r.boxes[i]
            // Coordinates are truncated and clamped into the image, so boxes that go past the
            // border are drawn along the edge.
            val x0 = b[0].toInt().coerceIn(0, w - 1)
            val y0 = b[1].toInt().coerceIn(0, h - 1)
            val x1 = b[2].toInt().coerceIn(0, w - 1)
            val y1 = b[3].toInt().coerceIn(0, h - 1)
            Imgproc.rectangle(
                img, Point(x0.toDouble(), y0.toDouble()), Point(x1.toDouble(), y1.toDouble()),
                paletteScalar(classOrdinal[i]), 2,
            )
            if (wholeOnly) {
                val ci = wholeCross[i]
                // The continue only skips the quality check: the box has already been drawn. Whole
                // boxes with no matched cross, or whose cross has no quality, cannot win the
                // highlight.
                val q = ci?.let { r.crossInfos[it]?.quality } ?: continue
                if (q > bestWholeQ) {
                    bestWholeQ = q
                    bestWholeIdx = i
                }
            }
        }
        // The thick red frame is drawn last, so it covers the normal frame of the same box.
        if (wholeOnly && bestWholeIdx >= 0) {
            // 红色粗框标出所匹配跨角品质最高的整肉框。
            val b = r.boxes[bestWholeIdx]
            val x0 = b[0].toInt().coerceIn(0, w - 1)
            val y0 = b[1].toInt().coerceIn(0, h - 1)
            val x1 = b[2].toInt().coerceIn(0, w - 1)
            val y1 = b[3].toInt().coerceIn(0, h - 1)
            Imgproc.rectangle(
                img,
                Point(x0.toDouble(), y0.toDouble()),
                Point(x1.toDouble(), y1.toDouble()),
                Scalar(0.0, 0.0, 255.0),
                6,
            )
        }
    }

    /** 把 img 转成 Bitmap，并在其上绘制文字（瘦肉率、品质、新鲜度）。 */
    private fun drawTextLayer(
        img: Mat, r: Postprocessor.DetectionResult, debug: Boolean,
        wholeCross: Map<Int, Int>,
    ): Bitmap {
        // OpenCV's BGR order is converted to RGB before copying into the ARGB bitmap, so the text
        // is drawn with Android Canvas on correct colours.
        val w = img.cols()
        val h = img.rows()
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val rgb = Mat()
        Imgproc.cvtColor(img, rgb, Imgproc.COLOR_BGR2RGB)
        Utils.matToBitmap(rgb, bitmap)
        rgb.release()

        val canvas = Canvas(bitmap)
        // Text scales with image height: a 1080-pixel image gives 30 px text with a 5 px outline.
        // The outline is at least 2 px.
        val textSize = h / 36f
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = textSize
            typeface = Typeface.DEFAULT_BOLD
            style = Paint.Style.STROKE
            strokeWidth = (textSize / 6f).coerceAtLeast(2f)
            color = Color.BLACK
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = textSize
            typeface = Typeface.DEFAULT_BOLD
            color = Color.WHITE
        }
        val locale = Locale.US

        fun drawLabel(text: String, x: Int, y: Int) {
            val fm = fillPaint.fontMetrics
            // 基线至少下移一行字高，避免文字被上边缘裁掉；右侧放不下则向左收，左侧不越界。
            val textY = (maxOf(y, (fm.bottom - fm.top).toInt() + 5) - 2).toFloat()
            // The label moves left when it would run past the right edge, but never further left
            // than x = 1.
            val textX = minOf(x + 3, w - textPaint.measureText(text).toInt() - 2).coerceAtLeast(1).toFloat()
            canvas.drawText(text, textX, textY, textPaint)
            canvas.drawText(text, textX, textY, fillPaint)
        }

        for (i in r.classes.indices) {
            val cls = r.classes[i]
            // Debug images label only class-1 instances; normal images label only class-0
            // instances.
            if (if (debug) cls != 1 else cls != 0) continue
            val x = r.boxes[i][0].toInt().coerceIn(0, w - 1)
            val y = r.boxes[i][1].toInt().coerceIn(0, h - 1)

            if (r.classes[i] == 1) {
                val ci = r.crossInfos[i]
                // leanRate is a fraction shown as a percent: 0.4567 prints as 45.7. A missing
                // cross entry prints 0.0.
                val msg = "#$i ${"%.2f".format(locale, r.scores[i])} PL:${"%.1f".format(locale, (ci?.leanRate?.times(100)) ?: 0.0)}%" +
                          (ci?.quality?.let { " Q:$it" } ?: "") +
                          (ci?.freshness?.let { " F:$it" } ?: "")
                drawLabel(msg, x, y)
            } else {
                // A whole instance with a matched cross shows that cross's lean rate, quality and
                // freshness grade. Without a match it shows only its index.
                val ciIdx = wholeCross[i]
                if (ciIdx == null) {
                    drawLabel("#$i", x, y)
                } else {
                    val ci = r.crossInfos[ciIdx]
                    val lean = (ci?.leanRate?.times(100) ?: 0.0)
                    val msg = "#$i 瘦肉率:${"%.1f".format(locale, lean)}%" +
                        (ci?.quality?.let { " 品质:$it" } ?: "") +
                        " ${freshCn(ci?.freshness)}"
                    drawLabel(msg, x, y)
                }
            }
        }

        // 业务信息（如果有）
        r.business?.let { biz ->
            if (r.classes.contains(1)) {
                val freshnessInfo = if (debug) {
                    "新鲜度:${biz.minFreshness ?: "N/A"}"
                } else {
                    freshCn(biz.minFreshness)
                }
                val msg = "瘦肉率:${"%.1f".format(locale, biz.leanRate * 100)}%  品质:${biz.minQuality ?: "N/A"}  $freshnessInfo"
                val y = h - 6f
                canvas.drawText(msg, 10f, y, textPaint)
                canvas.drawText(msg, 10f, y, fillPaint)
            }
        }
        return bitmap
    }

    /** 新鲜度分值 → 中文等级文案（≥8 新鲜，≥3 次新鲜，其余变质）。 */
    private fun freshCn(v: Int?): String = when {
        v == null -> "N/A"
        v >= 8 -> "新鲜"
        v >= 3 -> "次新鲜"
        else -> "变质"
    }

    /**
     * The bitmap is recycled here, so callers must not use it after passing it in.
     */
    private fun saveOverlay(path: String, bmp: Bitmap) {
        val output = bitmapToBgrMat(bmp)
        Imgcodecs.imwrite(path, output)
        output.release(); bmp.recycle()
    }

    /**
     * This ranks each instance within its class in list order: classes [0,1,0,1,1] give ordinals
     * [0,0,1,1,2].
     */
    private fun withinClassOrdinals(r: Postprocessor.DetectionResult): IntArray {
        val seen = HashMap<Int, Int>()
        val ordinals = IntArray(r.classes.size)
        for (i in r.classes.indices) {
            val cls = r.classes[i]
            val n = seen[cls] ?: 0
            ordinals[i] = n
            seen[cls] = n + 1
        }
        return ordinals
    }

    /**
     * For each whole instance, this picks the cross instance whose mask shares the most pixels
     * with it. Ties keep the earlier cross. Zero overlap, or an empty whole mask, leaves that
     * whole instance out of the map. Cross boxes are computed once, outside the loop over whole
     * instances.
     */
    private fun wholeMaxOverlapCross(r: Postprocessor.DetectionResult): Map<Int, Int> {
        val crossIds = (r.classes.indices).filter { r.classes[it] == 1 }
        if (crossIds.isEmpty()) return emptyMap()
        val crossBBox = crossIds.map { maskBBox(r.masks[it]) }
        val out = HashMap<Int, Int>()
        for (wi in r.classes.indices) {
            if (r.classes[wi] != 0) continue // 仅整肉
            val wbb = maskBBox(r.masks[wi]) ?: continue
            var best = -1
            var bestOv = 0
            for ((ci, crossIndex) in crossIds.withIndex()) {
                val cbb = crossBBox[ci] ?: continue
                val ov = maskOverlapArea(r.masks[wi], wbb, r.masks[crossIndex], cbb)
                if (ov > bestOv) { bestOv = ov; best = crossIndex }
            }
            if (best >= 0) out[wi] = best
        }
        return out
    }

    /** 掩模非零像素的外接框 [x0, y0, x1, y1]（含端点）；全零时返回 null。 */
    private fun maskBBox(m: GrayMask): IntArray? {
        // Pixels are scanned in row-major order, so y only grows and maxY can be assigned without
        // a comparison. maxX staying at -1 means no pixel was set.
        var minX = Int.MAX_VALUE
        var maxX = -1
        var maxY = -1
        var idx = 0
        var minY = Int.MAX_VALUE
        for (y in 0 until m.h) {
            for (x in 0 until m.w) {
                if (m.data[idx].toInt() != 0) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    maxY = y
                }
                idx++
            }
        }
        return if (maxX < 0) null else intArrayOf(minX, minY, maxX, maxY)
    }

    /** 两掩模在外接框交集内同时非零的像素数；两掩模同尺寸，行偏移按 a.w 计算。 */
    private fun maskOverlapArea(a: GrayMask, aBox: IntArray, b: GrayMask, bBox: IntArray): Int {
        var count = 0
        // Only the intersection of the two boxes is scanned. For boxes [10,10,50,50] and
        // [40,0,90,30] that is [40,10,50,30], which is 11×21 = 231 pixels.
        val x0 = maxOf(aBox[0], bBox[0])
        val y0 = maxOf(aBox[1], bBox[1])
        val x1 = minOf(aBox[2], bBox[2])
        val y1 = minOf(aBox[3], bBox[3])
        if (x0 > x1 || y0 > y1) return count
        for (y in y0..y1) {
            val row = a.w * y
            for (x in x0..x1) {
                val idx = row + x
                if (a.data[idx].toInt() != 0 && b.data[idx].toInt() != 0) count++
            }
        }
        return count
    }

    // ----------------- 以下为 bench / raw dump / bitmap 转换 -----------------

    /** Bitmap（ARGB）转 BGR Mat，丢弃 alpha。 */
    private fun bitmapToBgrMat(bitmap: Bitmap): Mat {
        // In a packed ARGB int, the low byte is blue, then green, then red. The top byte, alpha,
        // is dropped. Pixels stay in row-major order, which matches the Mat layout.
        val w = bitmap.width; val h = bitmap.height
        val intPixels = IntArray(w * h)
        bitmap.getPixels(intPixels, 0, w, 0, 0, w, h)
        val bgr = ByteArray(w * h * 3)
        for (i in intPixels.indices) {
            val px = intPixels[i]
            val off = i * 3
            bgr[off] = (px and 0xFF).toByte()
            bgr[off + 1] = ((px shr 8) and 0xFF).toByte()
            bgr[off + 2] = ((px shr 16) and 0xFF).toByte()
        }
        val m = Mat(h, w, CvType.CV_8UC3)
        m.put(0, 0, bgr)
        return m
    }

    // ----------------- prepare：letterbox 预处理 -----------------

    /**
     * 等比缩放 + 114 填充 640，BGR→RGB，/255 → NCHW。输出同时返回原图 B 通道字节
     * 与原图 BGR Mat（渲染底图）。
     */
    private class Prepared(val input: FloatArray, val bChannel: ByteArray, val bgr: Mat)

    /**
     * src must be 8-bit, 3-channel BGR, because its bytes are read as interleaved triples. Example
     * for a 1920×1080 image: gain = min(640/1080, 640/1920) = 0.333, so the image scales to
     * 640×360. padLeft is round(-0.1) = 0 and padTop is round(139.9) = 140. The -0.1 rounds exact
     * halves down, so 281 spare rows give 140 on top.
     */
    private fun prepare(src: Mat): Prepared {
        val oh = src.rows(); val ow = src.cols()
        val srcBytes = ByteArray(oh * ow * 3)
        src.get(0, 0, srcBytes) // BGR 交错

        val gain = minOf(INPUT_SIZE.toDouble() / oh, INPUT_SIZE.toDouble() / ow)
        val nw = (round(ow * gain)).toInt().coerceAtMost(INPUT_SIZE)
        val nh = (round(oh * gain)).toInt().coerceAtMost(INPUT_SIZE)
        // 等比缩放到 nw×nh
        val resized = Mat()
        Imgproc.resize(src, resized, Size(nw.toDouble(), nh.toDouble()), 0.0, 0.0, Imgproc.INTER_LINEAR)

        val padLeft = round((INPUT_SIZE - nw) / 2.0 - 0.1).toInt()
        val padTop = round((INPUT_SIZE - nh) / 2.0 - 0.1).toInt()

        // 画布填充 114
        val canvas = Mat.zeros(INPUT_SIZE, INPUT_SIZE, CvType.CV_8UC3)
        canvas.setTo(Scalar(PAD_VALUE, PAD_VALUE, PAD_VALUE))
        val roi = canvas.submat(
            padTop.coerceAtLeast(0), (padTop + nh).coerceAtMost(INPUT_SIZE),
            padLeft.coerceAtLeast(0), (padLeft + nw).coerceAtMost(INPUT_SIZE),
        )
        // resized 形状应当正好 == roi；若因边界裁剪不一致，按 roi 尺寸 copy
        val srcSub = resized.submat(0, roi.rows(), 0, roi.cols())
        srcSub.copyTo(roi)
        roi.release(); resized.release()

        // BGR→RGB，/255，NCHW
        val plane = INPUT_SIZE * INPUT_SIZE
        val input = FloatArray(3 * plane)
        val canvasBytes = ByteArray(INPUT_SIZE * INPUT_SIZE * 3)
        canvas.get(0, 0, canvasBytes)
        /**
         * The loop writes planar NCHW with the R plane first: R values fill index 0 to plane-1, G
         * the next plane, then B.
         */
        for (i in 0 until plane) {
            val b = canvasBytes[i * 3]; val g = canvasBytes[i * 3 + 1]; val r = canvasBytes[i * 3 + 2]
            input[i] = ((r.toInt() and 0xFF) / 255f)                      // R 通道
            input[plane + i] = ((g.toInt() and 0xFF) / 255f)              // G 通道
            input[2 * plane + i] = ((b.toInt() and 0xFF) / 255f)          // B 通道
        }
        canvas.release()
        // 原图 B 通道：从 srcBytes BGR 字节直取（i=0,3,6,...）
        val origPixels = oh * ow
        val bChannel = ByteArray(origPixels)
        for (i in 0 until origPixels) bChannel[i] = srcBytes[i * 3]
        /**
         * The Prepared object holds src itself, not a copy, so anything drawn on prep.bgr changes
         * the caller's Mat.
         */
        return Prepared(input, bChannel, src)
    }

    // ----------------- runBenchmarkImage：离线基准 -----------------

    /**
     * 离线基准：读取原图，在 outDir 写出 overlay.png、result.json，以及掩模与可选的 raw 输出。
     */
    fun runBenchmarkImage(
        imagePath: String,
        outDir: File,
        configJson: String?,
        dumpRaw: Boolean,
    ): Map<String, Any?> {
        // Since dumpDir is always outDir here, every benchmark run writes its mask PNGs. Raw .bin
        // files are written only when dumpRaw is true.
        outDir.mkdirs()
        val bgr = Imgcodecs.imread(imagePath, Imgcodecs.IMREAD_COLOR)
        require(!bgr.empty()) { "图像解码失败: $imagePath" }
        try {
            val overlayOut = File(outDir, "overlay.png").absolutePath
            val result = runFromMat(bgr, configJson, overlayOut, dumpRaw = dumpRaw, dumpDir = outDir)
            // Gson serialises the same map that is returned, including rawDims when it is present.
            File(outDir, "result.json").writeText(Gson().toJson(result), Charsets.UTF_8)
            return result
        } finally {
            bgr.release()
        }
    }

    // ----------------- stripBatch / toFTensor -----------------

    private fun toFTensor(t: OnnxTensor): FTensor {
        // The remaining floats are copied into a fresh array, so the FTensor does not depend on
        // the native tensor once that tensor is closed.
        val fb = t.floatBuffer
        val data = FloatArray(fb.remaining())
        fb.get(data)
        val shape = t.info.shape
        val dims = IntArray(shape.size) { shape[it].toInt() }
        return FTensor(data, dims)
    }

    /** 剥掉 batch=1 维（dims[0]==1），返回剩余维度的 FTensor。 */
    private fun stripBatch(t: OnnxTensor): FTensor {
        val full = toFTensor(t)
        // Example: dims [1,3,160,160] become [3,160,160], whose product is 76800. The second
        // require checks that the data length equals that product.
        require(full.dims.isNotEmpty() && full.dims[0] == 1) { "batch 维异常: ${full.dims.contentToString()}" }
        val remaining = full.dims.copyOfRange(1, full.dims.size)
        val plane = remaining.fold(1) { acc, d -> acc * d }
        require(full.data.size == plane) { "batch=1 数据量 ${full.data.size} != plane $plane" }
        return FTensor(full.data, remaining)
    }

    private fun writeRawBins(t: FTensor, file: File) {
        // float32 little-endian，行优先
        val bb = ByteBuffer.allocate(t.data.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (x in t.data) bb.putFloat(x)
        file.outputStream().use { bb.flip(); it.write(ByteArray(bb.remaining()).also { arr -> bb.get(arr) }) }
    }

    private fun writeGrayPng(m: GrayMask, file: File) {
        val mat = Mat(m.h, m.w, CvType.CV_8UC1)
        val bytes = ByteArray(m.data.size)
        // Any non-zero mask value becomes 255, so the PNG is strictly black and white.
        for (i in m.data.indices) bytes[i] = if (m.data[i].toInt() != 0) 255.toByte() else 0
        mat.put(0, 0, bytes)
        Imgcodecs.imwrite(file.absolutePath, mat)
        mat.release()
    }

    /** 结果字典：实例列表、业务指标、整图指标与各阶段耗时。 */
    private fun buildResultMap(
        r: Postprocessor.DetectionResult,
        legacyOverlayPath: String?,
        normalOverlayPath: String?,
        debugOverlayPath: String?,
        wholeCross: Map<Int, Int>,
        w: Int,
        h: Int,
        prepNs: Long,
        runNs: Long,
        postNs: Long,
    ): Map<String, Any?> {
        // Class-1 instances report their own cross lean rate and area. A class-0 instance with a
        // matched cross takes that cross's quality, freshness and lean rate, replacing its own. An
        // unmatched class-0 instance keeps its own quality and freshness, with a null lean rate.
        // area is null for every class-0 instance.
        val instances = ArrayList<Map<String, Any?>>()
        for (i in r.classes.indices) {
            val box = r.boxes[i]
            val cls = r.classes[i]
            var q = r.qualities.getOrNull(i)
            var f = r.freshnesses.getOrNull(i)
            val leanRate: Double? = run {
                if (cls == 1) {
                    val ci = r.crossInfos[i]; return@run ci?.leanRate
                }
                val ci = wholeCross[i]?.let { r.crossInfos[it] } ?: return@run null
                q = ci.quality; f = ci.freshness; ci.leanRate
            }
            val area: Double? = if (cls == 1) r.crossInfos[i]?.area else null
            instances.add(
                mapOf(
                    "index" to i,
                    "box" to listOf(box[0].toDouble(), box[1].toDouble(), box[2].toDouble(), box[3].toDouble()),
                    "cls" to cls,
                    "clsName" to (OverlayRenderer.CLASS_DISPLAY_NAMES.getOrElse(cls) { "C$cls" }),
                    "score" to r.scores[i].toDouble(),
                    "quality" to q,
                    "freshness" to f,
                    "freshnessGrade" to MetricsText.freshnessGrade(f),
                    "leanRate" to leanRate,
                    "area" to area,
                ),
            )
        }
        val business = r.business?.let {
            mapOf(
                "lean_rate" to it.leanRate,
                "min_quality" to it.minQuality,
                "min_freshness" to it.minFreshness,
                "num_cross" to it.numCross,
                "total_cross_area" to it.totalCrossArea,
            )
        }
        val whole = r.whole?.let {
            mapOf(
                "meat_area_px" to it.meatAreaPx,
                "lean_area_px" to it.leanAreaPx,
                "whole_image_lean_rate" to it.wholeImageLeanRate,
                "weighted_quality" to it.weightedQuality,
                "num_cross" to it.numCross,
            )
        }
        // 优先 normalOverlayPath，否则用旧 overlayPath
        val overlayMain = normalOverlayPath ?: legacyOverlayPath
        // Timings are converted from nanoseconds to milliseconds as doubles: 12,500,000 ns becomes
        // 12.5. A null main overlay path throws here, after all rendering and dumping has already
        // happened.
        return mapOf(
            "overlayPath" to (overlayMain ?: throw IllegalArgumentException("overlayPath 与 normalOverlayPath 均为空")),
            "debugOverlayPath" to debugOverlayPath,
            "width" to w,
            "height" to h,
            "instances" to instances,
            "business" to business,
            "whole" to whole,
            "timingMs" to mapOf(
                "prep" to prepNs / 1e6,
                "run" to runNs / 1e6,
                "post" to postNs / 1e6,
            ),
        )
    }
}
