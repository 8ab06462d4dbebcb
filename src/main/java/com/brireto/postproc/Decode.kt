/*
 * Turns raw segmentation network tensors into detections and binary masks. parseRawOutputs reads
 * the channel-first output0 and keeps anchors whose best class score passes the threshold. It then
 * shifts boxes by class so that one NMS pass only suppresses within a class, and returns the
 * survivors as RawDetections. processMask combines each survivor's coefficients with the prototype
 * tensor, zeroes the pixels outside its box and thresholds at zero. scaleBoxes,
 * letterboxContentRect and scaleMaskToOrig undo letterbox padding and scaling to map results back
 * onto the original frame, and semanticLeanMask applies the same crop-and-resize to a two-channel
 * map.
 */
package com.brireto.postproc

import kotlin.math.min

/**
 * YOLO 分割推理 raw 输出的解码 / 后处理。
 *
 * 默认参数：nc=3、max_det=300、max_wh=7680。
 *
 * 输出张量约定：
 *   output0 FTensor，shape = [4+nc+nm, N]（channel-first）
 *   protos  FTensor，shape = [nm, H, W]（mask 原型）
 */
object Decode {

    /** NMS 后保留的 raw pred：boxes xyxy（k*4）/ conf / cls / coeffs（k*nm 行主序）。 */
    class RawDetections(
        val boxes: FloatArray,
        val conf: FloatArray,
        val cls: FloatArray,
        val coeffs: FloatArray,
        val count: Int,
        val nm: Int,
    ) {
        companion object {
            /**
             * Keeps nm even with zero detections, so callers can still compute coefficient row
             * offsets; every array is empty and count is 0.
             */
            fun empty(nm: Int) = RawDetections(FloatArray(0), FloatArray(0), FloatArray(0),
                FloatArray(0), 0, nm)
        }
    }

    /**
     * Builds corner-form boxes in a new array, e.g. cx=100, w=40 gives x1=80, x2=120; x must hold
     * at least n*4 values.
     */
    fun xywh2xyxy(x: FloatArray, n: Int): FloatArray {
        val out = FloatArray(n * 4)
        for (i in 0 until n) {
            val cx = x[i * 4]; val cy = x[i * 4 + 1]
            val w = x[i * 4 + 2]; val hh = x[i * 4 + 3]
            out[i * 4] = cx - w / 2f
            out[i * 4 + 1] = cy - hh / 2f
            out[i * 4 + 2] = cx + w / 2f
            out[i * 4 + 3] = cy + hh / 2f
        }
        return out
    }

    /**
     * raw output0 → 解码 / 阈值过滤 / NMS / 收尾 max_det。
     * output0 的 conf 通道 = [4, 4+nc)，nm 系数 = [4+nc, ...)。
     */
    fun parseRawOutputs(
        output0: FTensor,
        confThreshold: Double,
        iouThreshold: Double,
        nc: Int = 3,
        maxDet: Int = 300,
        maxWh: Int = 7680,
    ): RawDetections {
        require(output0.dims.size == 2) {
            "output0 需要 (4+nc+nm, N)，实际 ${output0.dims.toList()}"
        }
        val numChannels = output0.rows
        val numPreds = output0.cols
        // The channels left after 4 box values and nc class scores are mask coefficients, e.g. 39
        // rows with nc=3 gives nm=32.
        val nm = numChannels - 4 - nc

        // 1) 解码：逐锚点类别 max
        val keepIdx = ArrayList<Int>()
        val confList = ArrayList<Float>()
        val clsList = ArrayList<Float>()
        for (i in 0 until numPreds) {
            var bestConf = Float.NEGATIVE_INFINITY
            var bestCls = 0
            for (c in 0 until nc) {
                // Channel-first layout: channel c of prediction i sits at c*numPreds+i.
                val v = output0.data[(4 + c) * numPreds + i]
                // Strict > keeps the lowest class index on ties.
                if (v > bestConf) { bestConf = v; bestCls = c }
            }
            // The threshold is strict, so a score exactly equal to confThreshold is dropped.
            if (bestConf > confThreshold) {
                keepIdx += i; confList += bestConf; clsList += bestCls.toFloat()
            }
        }
        val k = keepIdx.size
        if (k == 0) return RawDetections.empty(nm)

        // 2) 过滤后取 xywh→xyxy 框、conf、cls、nm 系数
        val xywh = FloatArray(k * 4)
        for (j in 0 until k) {
            val idx = keepIdx[j]
            for (d in 0 until 4) xywh[j * 4 + d] = output0.data[d * numPreds + idx]
        }
        val boxes = xywh2xyxy(xywh, k)
        val conf = confList.toFloatArray()
        val cls = clsList.toFloatArray()
        val coeffs = FloatArray(k * nm)
        for (j in 0 until k) {
            val idx = keepIdx[j]
            for (m in 0 until nm) coeffs[j * nm + m] = output0.data[(4 + nc + m) * numPreds + idx]
        }

        // 3) 类偏移：boxes_off = boxes + cls * max_wh
        val offBoxes = FloatArray(k * 4)
        for (j in 0 until k) {
            // Shifting every coordinate by cls*maxWh (class 2 moves by 15360) puts each class in
            // its own region, so boxes of different classes never overlap and one NMS call acts
            // per class; IoU is unchanged by the shift, which only holds while coordinates stay
            // below maxWh.
            val off = cls[j] * maxWh
            offBoxes[j * 4] = boxes[j * 4] + off
            offBoxes[j * 4 + 1] = boxes[j * 4 + 1] + off
            offBoxes[j * 4 + 2] = boxes[j * 4 + 2] + off
            offBoxes[j * 4 + 3] = boxes[j * 4 + 3] + off
        }

        // 4) NMS
        var keep = Nms.nms(offBoxes, k, conf, iouThreshold.toFloat())
        // Keeps only the first maxDet indices in the order NMS returned them.
        if (keep.size > maxDet) keep = keep.copyOf(maxDet)

        // 5) 按 NMS 保留下标重排（等价 pred = pred[keep]）
        val kk = keep.size
        val keptBoxes = FloatArray(kk * 4)
        val keptConf = FloatArray(kk)
        val keptCls = FloatArray(kk)
        val keptCoeffs = FloatArray(kk * nm)
        for (j in 0 until kk) {
            val src = keep[j]
            // Copies from the unshifted boxes, so the class offset never reaches callers; keep
            // entries index the filtered arrays, not the raw anchors.
            System.arraycopy(boxes, src * 4, keptBoxes, j * 4, 4)
            keptConf[j] = conf[src]
            keptCls[j] = cls[src]
            System.arraycopy(coeffs, src * nm, keptCoeffs, j * nm, nm)
        }
        return RawDetections(keptBoxes, keptConf, keptCls, keptCoeffs, kk, nm)
    }

    /**
     * 系数 × 原型 + 裁框。protos 为 FTensor [nm, H', W']。
     */
    fun processMask(
        protos: FTensor,
        coeffs: FloatArray,
        boxes: FloatArray,
        m: Int, shapeH: Int, shapeW: Int,
        upsample: Boolean = true,
    ): List<GrayMask> {
        require(protos.dims.size == 3)
        val nm = protos.dims[0]
        val ph = protos.dims[1]
        val pw = protos.dims[2]
        if (m == 0) return emptyList()
        val numPixels = ph * pw
        // This is the ratio of prototype size to input size, e.g. 160/640 = 0.25, so a box edge at
        // x=100 maps to prototype column 25.
        val gainW = pw.toFloat() / shapeW
        val gainH = ph.toFloat() / shapeH
        val out = ArrayList<GrayMask>(m)
        for (det in 0 until m) {
            val maskFlat = FloatArray(numPixels)
            // coeffs[det] · protos = Σ_p coeffs[p] * protos[p, :]
            for (p in 0 until nm) {
                val c = coeffs[det * nm + p]
                // A zero coefficient adds nothing to the sum, so its whole prototype pass is
                // skipped.
                if (c == 0f) continue
                val base = p * numPixels
                for (i in 0 until numPixels) maskFlat[i] += protos.data[base + i] * c
            }
            // 画框：scale boxes to mask resolution, crop: clip [0,w]/[0,h]
            val bx1 = Math.rint((boxes[det * 4] * gainW).toDouble()).toInt()
            val by1 = Math.rint((boxes[det * 4 + 1] * gainH).toDouble()).toInt()
            val bx2 = Math.rint((boxes[det * 4 + 2] * gainW).toDouble()).toInt()
            val by2 = Math.rint((boxes[det * 4 + 3] * gainH).toDouble()).toInt()
            // Clamping keeps the zeroing loops in range; a box lying fully outside the frame
            // yields an all-zero mask.
            val x1 = bx1.coerceIn(0, pw)
            val y1 = by1.coerceIn(0, ph)
            val x2 = bx2.coerceIn(0, pw)
            val y2 = by2.coerceIn(0, ph)
            // 框外像素置 0
            for (y in 0 until y1.coerceAtMost(ph)) for (x in 0 until pw) maskFlat[y * pw + x] = 0f
            for (y in y2 until ph) for (x in 0 until pw) maskFlat[y * pw + x] = 0f
            for (y in 0 until ph) for (x in 0 until x1) maskFlat[y * pw + x] = 0f
            for (x in x2 until pw) for (yy in 0 until ph) maskFlat[yy * pw + x] = 0f

            if (!upsample) {
                // 原型分辨率下直接二值化：protoMask > 0
                val gm = GrayMask.zeros(ph, pw)
                // A raw sum above 0 is the same test as sigmoid above 0.5, so no sigmoid is
                // applied.
                for (i in 0 until numPixels) if (maskFlat[i] > 0f) gm.data[i] = 1
                out += gm
            } else {
                // Thresholding happens after the resize, at shapeH×shapeW; resized must have
                // shapeH*shapeW entries to line up with gm.data.
                val resized = Cv.resize32f(maskFlat, ph, pw, shapeW, shapeH)
                val gm = GrayMask.zeros(shapeH, shapeW)
                for (i in resized.indices) if (resized[i] > 0f) gm.data[i] = 1
                out += gm
            }
        }
        return out
    }

    /**
     * 把 img1 尺寸上的 xyxy 框映回 img0：
     *   gain = min(img1H/img0H, img1W/img0W); pad = rint((img1 - img0*gain)/2 - 0.1);
     *   去 pad 后除以 gain，clip → [0,img0W]×[0,img0H]。
     */
    fun scaleBoxes(
        img1H: Int, img1W: Int, boxes: FloatArray, m: Int, img0H: Int, img0W: Int,
    ): FloatArray {
        // Works on a copy, and entries past m*4 pass through unchanged.
        val out = boxes.copyOf()
        // With img1 640×640 and img0 480×640 (H×W), gain = min(1.333, 1) = 1, padX = rint(-0.1) =
        // 0 and padY = rint(79.9) = 80, so y=100 maps back to 20.
        val gain = min((img1H.toDouble() / img0H), (img1W.toDouble() / img0W))
        val padX = Math.rint((img1W - img0W * gain) / 2.0 - 0.1)
        val padY = Math.rint((img1H - img0H * gain) / 2.0 - 0.1)
        val g = gain.toFloat()
        val px = padX.toFloat()
        val py = padY.toFloat()
        for (i in 0 until m) {
            // Each coordinate has its pad removed, is divided by gain and is clamped to the
            // original frame.
            out[i * 4] = ((out[i * 4] - px) / g).coerceIn(0f, img0W.toFloat())
            out[i * 4 + 1] = ((out[i * 4 + 1] - py) / g).coerceIn(0f, img0H.toFloat())
            out[i * 4 + 2] = ((out[i * 4 + 2] - px) / g).coerceIn(0f, img0W.toFloat())
            out[i * 4 + 3] = ((out[i * 4 + 3] - py) / g).coerceIn(0f, img0H.toFloat())
        }
        return out
    }

    fun crop32f(src: FloatArray, h: Int, w: Int, top: Int, left: Int, cH: Int, cW: Int): FloatArray {
        val out = FloatArray(cH * cW)
        for (y in 0 until cH) {
            // There are no bounds checks: top+cH must not exceed h and left+cW must not exceed w,
            // or arraycopy throws.
            System.arraycopy(src, (top + y) * w + left, out, y * cW, cW)
        }
        return out
    }

    /**
     * 原图 (origH, origW) letterbox 到画布 (canvasH, canvasW) 后的内容矩形，返回 [top, left, h, w]。
     */
    fun letterboxContentRect(origH: Int, origW: Int, canvasH: Int, canvasW: Int): IntArray {
        // For orig 480×640 on a 640×640 canvas, r=1 and the result is [80, 0, 480, 640].
        val r = min(canvasH.toDouble() / origH, canvasW.toDouble() / origW)
        val scaledW = origW * r
        val scaledH = origH * r
        val unpadW = Math.rint(scaledW).toInt().coerceAtMost(canvasW)
        val unpadH = Math.rint(scaledH).toInt().coerceAtMost(canvasH)
        // The -0.1 before rint pushes halves down, so a pad of 79.5 becomes 79 on this side;
        // coerceAtLeast(0) stops any negative offset.
        val padLeft = Math.rint((canvasW - scaledW) / 2.0 - 0.1).toInt().coerceAtLeast(0)
        val padTop = Math.rint((canvasH - scaledH) / 2.0 - 0.1).toInt().coerceAtLeast(0)
        return intArrayOf(padTop, padLeft, unpadH, unpadW)
    }

    /**
     * 把 letterbox 画布上的单通道 mask 映回原帧尺寸：先按内容矩形裁掉 pad，
     * 再 resize 到 (origH, origW)。尺寸已一致时原样返回。
     */
    fun scaleMaskToOrig(m: GrayMask, origH: Int, origW: Int): GrayMask {
        // Returns the same instance, not a copy, when the sizes already match, so mutating the
        // result also changes m.
        if (m.h == origH && m.w == origW) return m
        val (padTop, padLeft, unpadH, unpadW) = letterboxContentRect(origH, origW, m.h, m.w)
        val cropped = Cv.crop8u(m, padTop, padLeft, unpadH, unpadW)
        return Cv.resize8u(cropped, origW, origH)
    }

    /**
     * 二通道语义输出 FTensor [2, mh, mw] → 原帧二值掩码：两个通道各自裁出 letterbox 内容矩形并
     * resize 到原帧尺寸，逐像素通道 1 > 通道 0 处置 1。
     */
    fun semanticLeanMask(sem: FTensor, origH: Int, origW: Int): GrayMask {
        require(sem.dims.size == 3 && sem.dims[0] == 2)
        val mh = sem.dims[1]; val mw = sem.dims[2]
        val (padTop, padLeft, unpadH, unpadW) = letterboxContentRect(origH, origW, mh, mw)
        // slice2 copies each channel into its own array before cropping.
        val p0 = sem.slice2(0).data
        val p1 = sem.slice2(1).data
        val resized0 = Cv.resize32f(crop32f(p0, mh, mw, padTop, padLeft, unpadH, unpadW),
            unpadH, unpadW, origW, origH)
        val resized1 = Cv.resize32f(crop32f(p1, mh, mw, padTop, padLeft, unpadH, unpadW),
            unpadH, unpadW, origW, origH)
        val out = GrayMask.zeros(origH, origW)
        // Ties between the channels leave the pixel at 0.
        for (i in resized0.indices) if (resized1[i] > resized0[i]) out.data[i] = 1
        return out
    }
}
